package battery

import android.content.Context

/**
 * Battery monitor that the plugin holds for its context.
 */
class BatteryMonitor(private val context: Context)
