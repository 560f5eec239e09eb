// Stand-in for Media3's AudioCapabilitiesReceiver (outside code, not served): the routed device and its capabilities.
package audio

import android.content.Context
import android.media.AudioDeviceInfo

class CapabilitiesReceiver(@JvmField val context: Context, @JvmField val attributes: android.media.AudioAttributes?) {
    @JvmField var routedDevice: AudioDeviceInfo? = null
    @JvmField var capabilities: AudioCaps? = null

    fun currentCapabilities() = capabilities

    fun onCapabilitiesChanged(caps: AudioCaps) {
        capabilities = caps
    }
}
