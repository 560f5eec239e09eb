// Stand-in for Media3's NetworkTypeObserver.Api31.DisplayInfoCallback (outside code, not served): 5G NSA (10) or 4G (5).
package support

import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo

class DisplayInfoCallback(private val monitor: NetworkTypeMonitor) : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
    @Suppress("DEPRECATION")
    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
        val type = info.overrideNetworkType
        val nsa = type == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
            type == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ||
            type == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
        monitor.updateNetworkType(if (nsa) 10 else 5)
    }
}
