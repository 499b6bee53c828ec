/*
 * Sends one activity change to a remote REST RPC endpoint on whatever thread runs it, and reports
 * the result through a callback. The run reads the base URL, the anon key and the access token
 * from the service's overlay preferences. It maps the raw code to an RPC activity name and builds
 * a JSON body that carries the start time as a UTC timestamp. It then sends that body as an
 * authenticated POST. The callback receives true only for a 2xx response; missing settings,
 * unrecognised codes and caught exceptions all report false.
 */
package app.overlay

import com.protvde.smartcontrol.FloatingDcpOverlayService

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class ActivityStartTask(
    val service: FloatingDcpOverlayService,
    val callback: RemoteAckCallback,
    val rawCode: String,
    val startedAt: Long,
    val source: String,
    val clientEventId: String
) : Runnable {
    override fun run() {
            var ok = false

            try {
                val supabaseUrl =
                    service.overlayPrefs.getString(
                        "supabase_url",
                        ""
                    ).orEmpty()

                val supabaseAnonKey =
                    service.overlayPrefs.getString(
                        "supabase_anon_key",
                        ""
                    ).orEmpty()

                val accessToken =
                    service.overlayPrefs.getString(
                        "supabase_access_token",
                        ""
                    ).orEmpty()

                // If any of the three settings is blank, the task reports false before it opens a
                // connection.
                if (
                    supabaseUrl.isBlank() ||
                    supabaseAnonKey.isBlank() ||
                    accessToken.isBlank()
                ) {
                    callback.invoke(false)
                    return
                }

                // Only the normalized codes C, D and P have an RPC name; every other result
                // becomes the sentinel NONE, which is rejected just below.
                val activity =
                    when (FloatingDcpOverlayService.normalizeActivity(rawCode)) {
                        "C" -> "trip"
                        "D" -> "available"
                        "P" -> "pause"
                        else -> "NONE"
                    }

                if (activity == "NONE") {
                    callback.invoke(false)
                    return
                }

                // Trailing slashes are stripped so the path join never yields a double slash, for
                // example a base ending in "/" followed by "/rest/v1".
                val cleanUrl =
                    supabaseUrl.trimEnd('/')

                val rpcUrl =
                    URL(
                        "$cleanUrl/rest/v1/rpc/start_activity_at_idempotent"
                    )

                val connection =
                    rpcUrl.openConnection() as HttpURLConnection

                // startedAt is epoch milliseconds formatted with millisecond precision, so 0
                // becomes 1970-01-01T00:00:00.000Z. The caller's clientEventId and source are sent
                // unchanged.
                val body =
                    JSONObject()
                        .put("p_activity", activity)
                        .put(
                            "p_started_at",
                            SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                Locale.US
                            ).apply {
                                // Without the UTC zone, the literal 'Z' would label device-local
                                // time as UTC.
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.format(Date(startedAt))
                        )
                        .put("p_source", source)
                        .put("p_client_event_id", clientEventId)
                        .toString()

                connection.requestMethod = "POST"
                // The 6000 ms connect and read limits bound how long the worker thread can block
                // on a slow server.
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                connection.doOutput = true
                connection.setRequestProperty("apikey", supabaseAnonKey)
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                connection.setRequestProperty("Content-Type", "application/json")

                // The body is written and its stream closed before responseCode is read, because
                // reading the code waits for the server's reply.
                connection.outputStream.use { outputStream ->
                    outputStream.write(body.toByteArray(Charsets.UTF_8))
                }

                val responseCode =
                    connection.responseCode

                ok =
                    responseCode in 200..299

                // The response body is drained only as a courtesy to the connection, and failures
                // here leave ok unchanged.
                try {
                    if (ok) {
                        connection.inputStream.bufferedReader().readText()
                    } else {
                        connection.errorStream?.bufferedReader()?.readText()
                    }
                } catch (_: Exception) {
                    // Leitura do corpo é opcional. O sucesso do POST já foi avaliado pelo HTTP code.
                }

                connection.disconnect()
            } catch (_: Exception) {
                // Any exception, whether from URL parsing, connecting, writing or reading the
                // status, turns into a false result.
                ok = false
            }

            // Every path that does not return early reaches this single report.
            callback(ok)
        }
}
