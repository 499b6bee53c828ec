// Stand-in for Flutter's MethodChannel.Result (the reply to one call) under the name the first
// commit uses: a() not implemented, b(code, message, details) error, c(result) success.
package l1;

public interface j {
    void a();

    void b(String code, String message, Object details);

    void c(Object result);
}
