// Stand-in for Media3's DefaultLoadControl (outside code, not served): its buffer sizes and the check of their order.
package androidx.media3.exoplayer

import p0.e_2

class DefaultLoadControl(
    val allocator: e_2, val minBufferAudioMs: Int, val minBufferVideoMs: Int, val maxBufferAudioMs: Int,
    val maxBufferVideoMs: Int, val bufferForPlaybackMs: Int, val bufferForPlaybackForLocalPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int, val bufferForPlaybackAfterRebufferForLocalPlaybackMs: Int,
    val prioritizeTimeOverSizeThresholds: Boolean, val targetBufferBytes: HashMap<String, Int>
) {
    companion object {
        /** [value] must be >= [other]. */
        fun assertGreaterOrEqual(value: Int, other: Int, name: String, otherName: String) =
            require(value >= other) { "$name cannot be less than $otherName" }
    }
}
