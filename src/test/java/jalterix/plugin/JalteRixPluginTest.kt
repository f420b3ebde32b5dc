package jalterix.plugin

import android.app.NotificationManager
import android.content.Context
import jalterix.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalteRixPluginTest {
    @Test
    fun initializeStoresValuesAndCreatesChannel() {
        val host = Host()
        val answer = host.dart.call(
            "initialize",
            mapOf(
                "androidNotificationChannelId" to "guard",
                "androidNotificationChannelName" to "Guard",
                "defaultNotificationIcon" to "ic_guard",
                "callbackDispatcherHandle" to 7,
            )
        )
        assertEquals(true, answer.value)
        assertEquals(7L, JalteRixPlugin.callbackDispatcherHandle)
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Guard", nm.getNotificationChannel("guard").name)
    }
}
