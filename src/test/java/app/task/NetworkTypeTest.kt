/*
 * Feeds the Robolectric ConnectivityManager a series of active networks and checks the code
 * NetworkTypeMonitor reports after each connectivity broadcast. The executor { it.run() } runs the
 * monitor's work inline on the calling thread. So networkType is current as soon as the main
 * looper has delivered the broadcast.
 */
package app.task

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import support.NetworkTypeMonitor

/**
 * The NetworkInfo type and the ConnectivityManager TYPE_ constants used here are deprecated.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NetworkTypeTest {
    @Test
    fun connectivityChangesMapToNetworkTypes() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val monitor = NetworkTypeMonitor { it.run() }
        TaskRunnable(monitor, 28, context).run()
        fun typeFor(type: Int, subtype: Int, state: NetworkInfo.State): Int {
            val detailed = if (state == NetworkInfo.State.CONNECTED) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state))
            context.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            // idle() delivers the queued broadcast on the main thread before networkType is read.
            shadowOf(Looper.getMainLooper()).idle()
            return monitor.networkType
        }
        assertEquals(2, typeFor(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED))
        assertEquals(7, typeFor(ConnectivityManager.TYPE_ETHERNET, 0, NetworkInfo.State.CONNECTED))
        // Disconnected Wi-Fi gives a different code from connected Wi-Fi, so the state counts, not
        // only the type.
        assertEquals(1, typeFor(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED))
        assertEquals(4, typeFor(ConnectivityManager.TYPE_MOBILE, 3, NetworkInfo.State.CONNECTED))
    }
}
