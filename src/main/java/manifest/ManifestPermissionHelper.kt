package manifest

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Reads this app's manifest; [role] is 1 for the manifest inspector and 5 for the permission
 * checker.
 */
class ManifestPermissionHelper(private val context: Context, val role: Int) {
    /**
     * The foreground service types the manifest declares on any service, by the names that
     * toForegroundServiceType takes. Types exist from API 29; below it the list is empty.
     */
    fun getServiceTypes(): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val services = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services ?: return emptyList()
        val declared = services.fold(0) { types, service -> types or service.foregroundServiceType }
        return SERVICE_TYPES.filter { (_, flag) -> declared and flag != 0 }.map { it.first }
    }

    companion object {
        private val SERVICE_TYPES = listOf(
            "dataSync" to ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            "mediaPlayback" to ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            "location" to ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            "connectedDevice" to ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            "camera" to ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            "microphone" to ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            "health" to ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH,
            "remoteMessaging" to ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            "shortService" to ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
        )
    }
}
