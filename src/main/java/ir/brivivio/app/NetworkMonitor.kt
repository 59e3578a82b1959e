/*
 * Gives two ways to check connectivity: a one-off check on any Context, and a LiveData that
 * receives true or false as the system default network comes and goes. NetworkMonitor registers
 * its callback when it is constructed rather than when it gains observers, so updates arrive until
 * stopMonitoring unregisters it.
 */
package ir.brivivio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData

// Helper to check network availability
fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, counts as unavailable.
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    // Both capabilities are required, so a network that has not yet passed connectivity validation
    // reports false.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/** Connectivity as LiveData: true when the default network comes, false when it is lost. */
class NetworkMonitor(private val context: Context) : LiveData<Boolean>() {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // postValue is used because network callbacks arrive on a ConnectivityManager thread, not
        // the main thread.
        override fun onAvailable(network: Network) = postValue(true)
        override fun onLost(network: Network) = postValue(false)
    }

    init {
        // Registration happens at construction, so stopMonitoring must be called to unregister the
        // callback.
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun isNetworkAvailable(): Boolean = context.isNetworkAvailable()

    fun stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
