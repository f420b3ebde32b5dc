/*
 * Tests ResolutionFailureListener with selectors 2 and 3 against a FirestoreStreamHandler, and
 * RetryFailureListener with selector 1 against a RetryScheduler and selector 2 against an
 * ErrorHandler. The sink stores successes as they are and errors as a list of code, message and
 * details, so order and kind can be checked in one list. The ApiException with status 7 and
 * "offline" is expected to surface as code "7" and message "7: offline".
 */
package location.listeners

import callbacks.ErrorHandler
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retry.RetryScheduler
import storage.ListenerState
import streams.FirestoreStreamHandler
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StreamFailureListenersTest {
    private val sent = mutableListOf<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            sent += event
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            sent.add(listOf(errorCode, errorMessage, errorDetails))
        }
    }
    private val state = ListenerState()
    /**
     * The handler is subscribed before each test, so a later null events field shows that the
     * failure cancelled the stream.
     */
    private val handler = FirestoreStreamHandler(state).apply { onListen(null, sink) }
    private val failure = ApiException(Status(7, "offline"))

    @Test
    fun errorBranchSendsTheErrorThenCancelsTheStream() {
        ResolutionFailureListener(2, handler, sink).onFailure(failure)
        // The error arrives first, carrying a code and message map as details; only after that is
        // the stream cleared and the state destroyed.
        assertEquals(listOf(listOf("firebase_firestore", "7: offline", mapOf("code" to "7", "message" to "7: offline"))), sent)
        assertNull(handler.events)
        assertTrue(state.destroyed)
    }

    @Test
    fun taskBranchSendsOneFailedEvent() {
        ResolutionFailureListener(3, handler, sink).onFailure(failure)
        // A second failure must add nothing, so exactly one failed event with taskState 4 is
        // expected.
        ResolutionFailureListener(3, handler, sink).onFailure(failure)
        assertEquals(
            listOf(mapOf("snapshot" to null, "error" to mapOf("code" to "7", "message" to "7: offline"), "taskState" to 4)),
            sent
        )
        assertTrue(state.destroyed)
    }

    @Test
    fun retryBackoffDoublesUpToTheCapAndRuns() {
        val delays = mutableListOf<Long>()
        // Each requested delay is recorded in seconds and the task then runs at once, so the test
        // never waits out the real backoff.
        val executor = object : ScheduledThreadPoolExecutor(1) {
            override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> {
                delays += unit.toSeconds(delay)
                return super.schedule(command, 0, unit)
            }
        }
        // Each retry releases one permit; tryAcquire makes sure a retry has run before the next
        // failure arrives.
        val retries = Semaphore(0)
        val scheduler = RetryScheduler(executor) { retries.release() }
        repeat(7) {
            RetryFailureListener(scheduler, 1).onFailure(failure)
            assertTrue(retries.tryAcquire(5, TimeUnit.SECONDS))
        }
        // The delay starts at 30 s and doubles each time, 30·2⁵ = 960, and the seventh attempt
        // stays at 960 because that is the cap.
        assertEquals(listOf(30L, 60L, 120L, 240L, 480L, 960L, 960L), delays)
        executor.shutdown()
    }

    @Test
    fun otherRetryFailuresReportCodeTwo() {
        val codes = mutableListOf<Int>()
        // With selector 2 the failure is passed to the ErrorHandler as code 2 and is not
        // scheduled.
        RetryFailureListener(object : ErrorHandler {
            override fun onError(code: Int) {
                codes += code
            }
        }, 2).onFailure(failure)
        assertEquals(listOf(2), codes)
    }
}
