// Example host: does the Flutter host's part for JalteRixPlugin under Robolectric, and plays the
// Dart app. Run with: mvn -B test -Dtest=ExampleHost -Dcalls=FILE (one call a line: the method
// name, then its arguments as JSON). It prints each reply and each event.
package example

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalterix.service.GuardForegroundService
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import jalterix.plugin.JalteRixPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept across letAndroidRun calls. It is null until the first started-service intent, and is
     * reset to null after the service stops itself, so the next intent creates a fresh service.
     */
    private var service: ServiceController<GuardForegroundService>? = null

    @Test
    fun run() {
        // A missing calls property ends the run with an error before anything is set up.
        val calls = File(System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE"))
        // Initialised before the plugin attaches, with a SynchronousExecutor as WorkManager's
        // executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val messenger = BinaryMessenger()
        val plugin = JalteRixPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        // Registered before listen is sent, so any event emitted from then on is printed.
        messenger.setDartHandler(EVENTS) { call, _ -> println("event: ${call.arguments}") }
        messenger.sendFromDart(EVENTS, MethodCall("listen", null), null)
        // Set up before the first call, so any engine started by a call finds handle 1 and the
        // onExecute hook.
        playDartApp()

        // Blank lines are skipped. For example, `schedule {"taskId":"a"}` gives the method
        // schedule and the JSON `{"taskId":"a"}`, while a bare `cancelAll` has no space, so json
        // is "" and args is null.
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val args = if (json.isEmpty()) null else plain(JSONTokener(json).nextValue())
            messenger.sendFromDart(METHODS, MethodCall(method, args), Printer(method))
            // Lets the services, alarms and work started by this call settle before the next line
            // is sent.
            letAndroidRun()
        }
    }

    /** The Dart app: its dispatcher handle 1, which reports ready and completes each callback. */
    private fun playDartApp() {
        // Registers handle 1 so a callback lookup for 1 finds the dispatcher.
        FlutterCallbackInformation.register(1, FlutterCallbackInformation("callbackDispatcher", "", "main.dart"))
        // Runs when an engine's DartExecutor executes, and installs the Dart side of the
        // background channel on that executor's messenger.
        DartExecutor.onExecute = { executor ->
            val messenger = executor.binaryMessenger
            messenger.setDartHandler(BACKGROUND) { call, result ->
                result.success(null)
                // The call's arguments must be a map; any other shape throws here.
                val taskId = (call.arguments as Map<*, *>)["taskId"]
                // Posted to the main looper so taskCompleted arrives after this reply;
                // letAndroidRun's idle delivers it.
                main.post { messenger.sendFromDart(BACKGROUND, MethodCall("taskCompleted", taskId), null) }
            }
            main.post { messenger.sendFromDart(BACKGROUND, MethodCall("dispatcherInitialized", null), null) }
        }
    }

    /** Delivers started services, fires due alarms and runs the main looper until no work runs. */
    private fun letAndroidRun() {
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(alarmManager)
        val workManager = WorkManager.getInstance(app)
        // Caps the loop at 10 seconds of wall time.
        val end = System.currentTimeMillis() + 10_000
        do {
            while (true) {
                // Drains every started-service intent. The first builds and creates the service;
                // later ones reuse the controller with the new intent.
                val intent = shadowOf(app).nextStartedService ?: break
                service = service?.withIntent(intent)?.startCommand(0, 0)
                    ?: Robolectric.buildService(GuardForegroundService::class.java, intent).create().startCommand(0, 0)
            }
            // Only alarms whose trigger time has passed fire. Each is cancelled before it is sent,
            // so the next pass does not fire it again.
            alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach {
                alarmManager.cancel(it.operation!!)
                it.operation!!.send()
            }
            // Runs the posted main-looper tasks, including the dispatcher's readiness and
            // taskCompleted posts.
            shadowOf(Looper.getMainLooper()).idle()
            // Once the service has called stopSelf, it is destroyed and forgotten.
            if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) service = service!!.destroy().let { null }
            val running = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get()
            // Repeats while any work is RUNNING, such as a worker still waiting for Dart, sleeping
            // 10 ms between passes until the deadline.
            if (running.isNotEmpty()) Thread.sleep(10)
        } while (running.isNotEmpty() && System.currentTimeMillis() < end)
    }

    /**
     * Prints each reply prefixed by its method name.
     */
    private class Printer(val method: String) : MethodChannel.Result {
        override fun success(result: Any?) = println("$method -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$method -> error $errorCode: $errorMessage")

        override fun notImplemented() = println("$method -> not implemented")
    }

    /**
     * Converts parsed JSON into Kotlin maps and lists, recursively. For example, `{"a":[1,null]}`
     * becomes mapOf("a" to listOf(1, null)).
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // A JSON null is parsed as the JSONObject.NULL sentinel and is mapped to Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * The channel names on which calls, events and background messages pass between this host and
     * the plugin.
     */
    private companion object {
        const val METHODS = "com.jalterix/methods"
        const val EVENTS = "com.jalterix/events"
        const val BACKGROUND = "com.jalterix/background"
    }
}
