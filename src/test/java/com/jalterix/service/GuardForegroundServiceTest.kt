/*
 * Drives the foreground service through the intents the plugin starts, under Robolectric. A Host
 * plays the app's Dart side, and a second Dart object plays the service's background engine. The
 * init block registers callback 100 and points the plugin at it, and the DartExecutor hook
 * captures the executor the service builds, so tests can reach that engine's messenger. The tests
 * cover tasks queued until the dispatcher reports ready, the events forwarded to the app, when the
 * service stops itself, and what destroy releases.
 */
package com.jalterix.service

import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import jalterix.Dart
import jalterix.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class GuardForegroundServiceTest {
    private val host = Host()
    private var executor: DartExecutor? = null
    private var controller: ServiceController<GuardForegroundService>? = null
    /**
     * Only valid after the first deliver call has built the controller.
     */
    private val service get() = controller!!.get()

    init {
        // The hook is global, so tearDown clears it to keep it out of later tests.
        DartExecutor.onExecute = { executor = it }
        FlutterCallbackInformation.register(100, FlutterCallbackInformation("dispatch", "", "main.dart"))
        host.dart.call("initialize", mapOf("callbackDispatcherHandle" to 100, "androidNotificationChannelId" to "guard"))
    }

    @After
    fun tearDown() {
        DartExecutor.onExecute = null
    }

    /** Delivers the intent the plugin started to the service, as Android does. */
    private fun deliver(method: String, args: Map<String, Any?>?) {
        host.dart.call(method, args)
        val intent = shadowOf(host.app).nextStartedService
        deliver(intent)
    }

    private fun deliver(intent: Intent) {
        // The first intent builds and creates the service. Later intents reuse the same
        // controller, so they reach the same instance, just as repeated startService calls do.
        controller = controller?.withIntent(intent)?.startCommand(0, 0)
            ?: Robolectric.buildService(GuardForegroundService::class.java, intent).create().startCommand(0, 0)
    }

    /**
     * The default handle of 3 is why the pending list pairs "a" with 3L: the handle goes in as an
     * Int and comes back as a Long.
     */
    private fun start(taskId: String, handle: Int = 3) =
        deliver("startForegroundService", mapOf("taskId" to taskId, "callbackHandle" to handle, "notification" to mapOf("title" to "Sync")))

    private fun dartOfEngine() = Dart(executor!!.binaryMessenger).playBackground()

    private fun stopped() = shadowOf(service).isStoppedBySelf

    @Test
    fun startRunsTheCallbackOnceTheDispatcherIsReadyAndStreamsItsEvents() {
        // Both starts happen before the background engine has answered, so they wait in
        // pendingTasks in start order.
        start("a")
        start("b", 4)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Sync", notification.extras.getString("android.title"))
        assertEquals("guard", notification.channelId)
        assertEquals("main.dart", executor!!.executedCallback!!.callbackHandle.callbackLibraryPath)
        assertEquals(listOf("a" to 3L, "b" to 4L), service.pendingTasks)

        // Reporting dispatcherInitialized flushes the queue: both tasks are forwarded on the
        // background channel in start order, and the queue empties.
        val bg = dartOfEngine()
        assertEquals(true, bg.call("dispatcherInitialized", channel = BG).value)
        assertEquals(listOf("a", "b"), bg.background.map { (it.arguments as Map<*, *>)["taskId"] })
        assertTrue(service.pendingTasks.isEmpty())

        val engine = service.engine
        // Once the dispatcher is ready, a new start reuses the same engine and is forwarded at
        // once instead of being queued.
        start("c", 5)
        assertEquals(engine, service.engine)
        assertEquals(mapOf("taskId" to "c", "callbackHandle" to 5L), bg.background.last().arguments)

        bg.call("updateProgress", mapOf("taskId" to "a", "progress" to 50), BG)
        bg.call("taskCompleted", "a", BG)
        bg.call("taskFailed", mapOf("taskId" to "b", "error" to "boom"), BG)
        // Two of the three tasks have ended (a completed, b failed), so the service stays up; it
        // stops itself only after c completes. The progress value 50 arrives in the events as
        // 50.0.
        assertFalse(stopped())
        bg.call("taskCompleted", "c", BG)
        assertEquals(
            listOf(
                mapOf("type" to "progressUpdate", "taskId" to "a", "progress" to 50.0),
                mapOf("type" to "taskCompleted", "taskId" to "a"),
                mapOf("type" to "taskFailed", "taskId" to "b", "error" to "boom"),
                mapOf("type" to "taskCompleted", "taskId" to "c"),
            ),
            host.dart.events
        )
        assertTrue(stopped())
        // A method the background channel does not know is answered with notImplemented.
        assertTrue(bg.call("other", channel = BG).notImplemented)
    }

    @Test
    fun startFailsWithoutCallbackOrDispatcher() {
        // A handle of 0 counts as missing: the task fails at once and the service stops itself.
        start("zero", 0)
        assertEquals(mapOf("type" to "taskFailed", "taskId" to "zero", "error" to "Missing callback handle"), host.dart.events.last())
        assertTrue(stopped())

        // Handle 0 is unset and 999 was never registered, so neither one leads to callback
        // information, and no engine is made.
        for (dispatcher in listOf(0, 999)) {
            host.dart.call("initialize", mapOf("callbackDispatcherHandle" to dispatcher))
            start("d$dispatcher")
            assertEquals("Failed to initialize callback dispatcher", host.dart.events.last()["error"])
            assertNull(service.engine)
        }
    }

    @Test
    fun promoteStopKillAndDestroy() {
        deliver("promoteToBackground", mapOf("taskId" to "p"))
        assertEquals("Processing...", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // Promotion shows the default "Processing..." title and starts no engine.
        assertNull(service.engine)

        start("a")
        start("b")
        deliver("cancelTask", mapOf("id" to "a"))
        assertFalse(stopped())
        // Removing the task reports serviceKilled, and the list holds nothing else, so the earlier
        // starts and the cancel sent no events.
        service.onTaskRemoved(null)
        assertEquals(listOf("serviceKilled"), host.dart.eventTypes())
        deliver("cancelTask", mapOf("id" to "b"))
        assertTrue(stopped())

        start("c")
        // cancelAllTasks clears every handle and removes the foreground notification.
        deliver("cancelAllTasks", null)
        assertTrue(service.taskHandles.isEmpty())
        assertTrue(shadowOf(service).notificationShouldRemoved)

        val bg = dartOfEngine()
        // Destroying the service releases the engine and drops any queued tasks. The call after it
        // shows that the old channel's handler is gone.
        controller!!.destroy()
        assertNull(service.engine)
        assertTrue(service.pendingTasks.isEmpty())
        // The destroyed engine's channel answers nothing any more.
        assertTrue(bg.call("dispatcherInitialized", channel = BG).notImplemented)
    }

    private companion object {
        const val BG = "com.jalterix/background"
    }
}
