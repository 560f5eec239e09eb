// Stand-in for Media3's AudioCapabilities (outside code, not served): the routed device and whether HDMI audio is plugged.
package audio

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo

class AudioCaps(@JvmField val device: AudioDeviceInfo?, @JvmField val hdmiPlugged: Boolean) {
    companion object {
        /**
         * Reads only the plug extra; Media3 also works out supported encodings.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun resolve(context: Context, plug: Intent?, attributes: android.media.AudioAttributes?, device: AudioDeviceInfo?, current: AudioCaps?) =
            AudioCaps(device, plug?.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0) == 1)
    }
}
