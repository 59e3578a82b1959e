package ir.brivivio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Gives Robolectric's active network INTERNET and VALIDATED (online) or neither (offline). */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Offline leaves the capabilities empty.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Changes only the capabilities; the active network itself stays.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/** Runs the main looper, its clock 100 ms a step, until [done] holds (10 s at most). */
fun awaitMain(done: () -> Boolean) {
    // 200 steps: up to 20 s of looper time and about 10 s of real sleep.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Checked only after a step, so at least 100 ms of looper time always passes.
        if (done()) return
        // Real time for background threads, such as network requests, to progress.
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting on the main looper")
}
