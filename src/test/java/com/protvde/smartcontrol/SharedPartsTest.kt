/*
 * Robolectric tests for two shared helpers. EventComparator picks its ordering from an int kind.
 * UiActionRunnable acts on a target according to a kind and an argument. Each test builds small
 * stub objects, runs the helper once, and checks the resulting order or the calls it recorded.
 */
package com.protvde.smartcontrol

import android.graphics.Typeface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.overlay.EventComparator
import app.overlay.UiActionRunnable
import delegate.DelegateRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.PrintResultHandler
import prefetch.PrefetchTask
import printing.PrintJobTracker
import source.TaskSource
import text.TypefaceTarget
import work.TaskOwner
import work.TaskQueue

@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    @Test
    fun mapsAreOrderedByALongStartTimeElseZero() {
        val late = hashMapOf<String, Any?>("startedAtMillis" to 5L)
        val asInt = hashMapOf<String, Any?>("startedAtMillis" to 9)
        val missing = hashMapOf<String, Any?>()
        val early = hashMapOf<String, Any?>("startedAtMillis" to 1L)
        @Suppress("UNCHECKED_CAST")
        val sorted = listOf(late, asInt, early, missing).sortedWith(EventComparator(2) as Comparator<Any>)
        assertEquals(listOf(asInt, missing, early, late), sorted)
    }

    @Test
    fun prefetchTasksWithAViewComeFirstThenImmediateThenPriorityThenDistance() {
        val view = RecyclerView()
        // This task is immediate and has the highest priority, yet it is expected last, so having
        // no view outranks every other field.
        val noView = PrefetchTask(null, true, 9, 0)
        val far = PrefetchTask(view, false, 1, 30)
        val near = PrefetchTask(view, false, 1, 10)
        // It has the largest distance, 50, so its place ahead of near and far shows that priority
        // outranks distance.
        val high = PrefetchTask(view, false, 3, 50)
        val immediate = PrefetchTask(view, true, 0, 99)
        @Suppress("UNCHECKED_CAST")
        val sorted = listOf(noView, far, near, high, immediate).sortedWith(EventComparator(7) as Comparator<Any>)
        assertEquals(listOf(immediate, high, near, far, noView), sorted)
    }

    @Test
    fun printStepsReportAMissingJobAsFailedAndStopPolling() {
        val reports = ArrayList<String>()
        // The printJob is null, so kind 1 sees no job; the handler records completed and error as
        // one string.
        val tracker = PrintJobTracker(PrintResultHandler { _, completed, error -> reports.add("$completed $error") }, null)
        // A one-element array lets the runnable clear the flag; it starts true, so the assertion
        // proves kind 1 cleared it.
        val keepPolling = booleanArrayOf(true)
        UiActionRunnable(tracker, 1, keepPolling).run()
        UiActionRunnable(tracker, 2, IllegalStateException("spooler gone")).run()
        assertFalse(keepPolling[0])
        assertEquals(listOf("false Unable to print", "false spooler gone"), reports)
    }

    @Test
    fun queueKindsRunWhatTheyEnqueueInOrder() {
        val ran = ArrayList<String>()
        val queue = TaskQueue()
        val owner = TaskOwner(queue)
        val request = DelegateRequest { who ->
            ran.add("delegate for owner ${who === owner}")
            UiActionRunnable(TaskSource { ran.add("source") }, 4, who.queue).run()
            ran.add("delegate done")
        }
        UiActionRunnable(owner, 3, request).run()
        // "source" comes after "delegate done", so the source's task must not run during the
        // request; TaskQueue holds a task that is enqueued while another runs.
        assertEquals(listOf("delegate for owner true", "delegate done", "source"), ran)
    }

    @Test
    fun defaultKindAppliesTheTypefaceToItsTarget() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // Kind 99 is not used elsewhere here, yet the typeface must still reach the view.
        UiActionRunnable(TypefaceTarget(view), 99, Typeface.MONOSPACE).run()
        assertEquals(Typeface.MONOSPACE, view.typeface)
    }
}
