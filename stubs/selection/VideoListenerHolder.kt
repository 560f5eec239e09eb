// Stand-in for a Media3 video listener holder (outside code, not served).
package selection

import common.VideoDimensions

class VideoListenerHolder(@JvmField val listener: Listener) {
    fun interface Listener {
        fun onVideoSizeChanged(size: VideoDimensions)
    }
}
