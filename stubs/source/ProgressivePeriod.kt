// Stand-in for Media3's ProgressiveMediaPeriod (outside code, not served): the seek state its loader sets.
package source

import extractor.SeekIndex

class ProgressivePeriod(@JvmField val listener: Listener) {
    @JvmField var seekIndex: SeekIndex? = null
    @JvmField var metadataHeaders: Any? = null
    @JvmField var durationUs = androidx.media3.common.C.TIME_UNSET
    @JvmField var lengthKnown = false
    @JvmField var isLive = false
    @JvmField var dataType = 1
    @JvmField var prepared = false

    fun finishPrepare() {
        prepared = true
    }

    fun interface Listener {
        fun onTimelineChanged(durationUs: Long, seekIndex: SeekIndex, isLive: Boolean)
    }
}
