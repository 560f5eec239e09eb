// Stand-in for Media3's NetworkTypeObserver (outside code, not served): keeps the last network type reported.
package support

import java.util.concurrent.Executor

class NetworkTypeMonitor(@JvmField val executor: Executor) {
    @Volatile
    @JvmField var networkType = 0

    fun updateNetworkType(type: Int) {
        // Notifies no listeners, unlike Media3.
        networkType = type
    }
}
