/*
 * Runs the plugin's WorkManager tasks end to end. A test schedules work through the plugin, waits
 * for the worker to build its background engine, answers as Dart on that engine, and then reads
 * the final WorkInfo state. The worker finishes on another thread, so every wait goes through
 * awaitMain, which keeps the main looper turning. The file also covers periodic heartbeat work and
 * the boot receiver's log line.
 */
package com.jalterix.service

import android.content.Intent
import androidx.work.WorkInfo
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import jalterix.Dart
import jalterix.Host
import jalterix.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GuardWorkerTest {
    private val host = Host()
    @Volatile
    private var executor: DartExecutor? = null

    init {
        DartExecutor.onExecute = { executor = it }
        FlutterCallbackInformation.register(100, FlutterCallbackInformation("dispatch", "", "main.dart"))
        host.dart.call("initialize", mapOf("callbackDispatcherHandle" to 100))
    }

    @After
    fun tearDown() {
        DartExecutor.onExecute = null
    }

    /** Schedules [taskId], answers as the Dart app with [last] after a progress report, and waits for the end. */
    private fun run(taskId: String, last: String, args: Any?): Pair<WorkInfo.State, Dart> {
        host.dart.call("scheduleWorkManagerTask", mapOf("taskId" to taskId, "callbackHandle" to 9))
        awaitMain { executor != null }
        val bg = Dart(executor!!.binaryMessenger).playBackground()
        bg.call("dispatcherInitialized", channel = BG)
        assertEquals(mapOf("taskId" to taskId, "callbackHandle" to 9L), bg.background.single().arguments)
        // The progress report carries no taskId, yet the event it produces holds the running
        // task's id, as the first test shows.
        bg.call("updateProgress", mapOf("progress" to 50), BG)
        bg.call(last, args, BG)
        awaitMain { host.work(taskId)!!.state.isFinished }
        return host.work(taskId)!!.state to bg
    }

    @Test
    fun oneTimeWorkSucceedsWhenDartCompletes() {
        val (state, bg) = run("w", "taskCompleted", "w")
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        // Only the progress report reaches the app's events; the final taskCompleted produces
        // none.
        assertEquals(listOf(mapOf("type" to "progressUpdate", "taskId" to "w", "progress" to 50.0)), host.dart.events)
        // The engine is destroyed once the work ends.
        assertTrue(bg.call("taskCompleted", "w", BG).notImplemented)
    }

    @Test
    fun oneTimeWorkFailsWhenDartFails() {
        val (state, bg) = run("f", "taskFailed", mapOf("taskId" to "f"))
        assertEquals(WorkInfo.State.FAILED, state)
        assertTrue(bg.call("taskCompleted", "f", BG).notImplemented)
    }

    @Test
    fun workWithoutDispatcherFails() {
        // Handle 5 was never registered, so the dispatcher cannot start, and the work fails
        // without any reply from Dart.
        host.dart.call("initialize", mapOf("callbackDispatcherHandle" to 5))
        host.dart.call("scheduleWorkManagerTask", mapOf("taskId" to "n", "callbackHandle" to 9))
        awaitMain { host.work("n")!!.state.isFinished }
        assertEquals(WorkInfo.State.FAILED, host.work("n")!!.state)
    }

    @Test
    fun heartbeatWorkReportsHeartbeatFired() {
        // No callback handle is passed; the work still reports heartbeatFired, using its id as the
        // taskId.
        host.dart.call("scheduleAndroidPeriodicWork", mapOf("id" to "hb", "intervalMinutes" to 15))
        awaitMain { host.dart.events.isNotEmpty() }
        assertEquals(listOf(mapOf("type" to "heartbeatFired", "taskId" to "hb")), host.dart.events)
    }

    @Test
    fun bootReceiverLogsBoot() {
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After a boot broadcast and one run of the main looper, exactly one log line appears
        // under the JalteRix tag.
        assertEquals(1, ShadowLog.getLogsForTag("JalteRix").size)
    }

    private companion object {
        const val BG = "com.jalterix/background"
    }
}
