/*
 * Reports the OpenRTB connection type of the active network, with one shared instance per process.
 */
package ad.elo.androidsdk.internal.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** OpenRTB connection type of the active network; one per app. */
internal class ConnectionTypeMonitor private constructor(private val context: Context) {
    /** 1 ethernet, 2 wifi, 3 cellular, 0 another transport; null when it can't tell. */
    fun current(): Int? = runCatching {
        // Inside the inline runCatching, return null leaves current() directly.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return null
        // Ethernet is checked first, then Wi-Fi, then cellular. A network reporting both Wi-Fi and
        // cellular therefore gives 2.
        when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }.getOrNull()

    companion object {
        @Volatile
        private var instance: ConnectionTypeMonitor? = null

        // Double-checked locking: the volatile read skips the lock once set. The instance keeps
        // the application context, not the caller's context, so no activity is held.
        fun get(context: Context): ConnectionTypeMonitor =
            instance ?: synchronized(this) {
                instance ?: ConnectionTypeMonitor(context.applicationContext).also { instance = it }
            }
    }
}
