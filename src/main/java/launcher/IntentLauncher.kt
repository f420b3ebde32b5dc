package launcher

import android.content.Intent

/**
 * Builds the intents for the battery settings screens that openBatterySettings tries.
 */
class IntentLauncher {
    // The package travels as an extra, so it does not narrow which activities resolve the action.
    fun buildIntent(action: String, packageName: String): Intent =
        Intent(action).putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
}
