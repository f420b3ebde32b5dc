/*
 * Builds the plugin host each test needs: the application, an app-side Dart, the plugin attached
 * to that Dart's messenger, and optionally a started Activity. A test WorkManager with a
 * synchronous executor is installed before the plugin attaches. Dart subscribes to events last, so
 * anything sent afterwards lands in dart.events. work reads unique work, and awaitMain waits for
 * work that finishes off the main thread.
 */
package jalterix

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import jalterix.plugin.JalteRixPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the Flutter host's part for a test: a test WorkManager, the plugin attached, Dart listening. */
class Host(withActivity: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val dart = Dart()
    val plugin = JalteRixPlugin()
    /**
     * This is null when withActivity is false; the plugin then gets no activity binding, which the
     * settings and permission tests depend on.
     */
    val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart.messenger))
        activity?.let { plugin.onAttachedToActivity(ActivityPluginBinding(it)) }
        dart.listen()
    }

    val workManager: WorkManager get() = WorkManager.getInstance(app)

    /**
     * Returns the first WorkInfo under the unique name, or null when nothing was enqueued under
     * it; get blocks on the future.
     */
    fun work(name: String): WorkInfo? = workManager.getWorkInfosForUniqueWork(name).get().firstOrNull()
}

/** Runs the main looper until [done] holds; a CoroutineWorker ends on another thread. */
fun awaitMain(done: () -> Boolean) {
    // The deadline is checked before each pass and ends the wait with an IllegalStateException
    // after ten seconds. Each pass runs whatever the main looper holds, then sleeps 5 ms so the
    // worker thread can make progress.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
