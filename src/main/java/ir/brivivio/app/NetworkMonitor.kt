package ir.brivivio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// Helper to check network availability
fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network at all, this reports unavailable.
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    // VALIDATED is required as well as INTERNET, so a network that claims internet but has not
    // passed the system connectivity check counts as unavailable.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
