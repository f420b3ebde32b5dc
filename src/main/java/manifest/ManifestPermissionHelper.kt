package manifest

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.jalterix.service.GuardForegroundService

/**
 * Reads this app's manifest; [role] is 1 for the manifest inspector and 5 for the permission
 * checker.
 */
class ManifestPermissionHelper(private val context: Context, val role: Int) {
    /**
     * The foreground service types the manifest declares on any service, by the names that
     * toForegroundServiceType maps to their flags. Types exist from API 29; below it the list is
     * empty.
     */
    fun getServiceTypes(): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val services = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services ?: return emptyList()
        val declared = services.fold(0) { types, service -> types or service.foregroundServiceType }
        return SERVICE_TYPES.filter { declared and GuardForegroundService.toForegroundServiceType(it) != 0 }
    }

    companion object {
        private val SERVICE_TYPES = listOf(
            "dataSync", "mediaPlayback", "location", "connectedDevice", "camera", "microphone", "health",
            "remoteMessaging", "shortService",
        )
    }
}
