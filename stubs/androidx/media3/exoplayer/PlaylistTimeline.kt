// Stand-in for Media3's PlaylistTimeline (outside code, not served): one window per source holder.
package androidx.media3.exoplayer

import app.task.ConcatTimeline
import l0.r0_2

class PlaylistTimeline(val holders: List<MediaSourceHolderSnapshot>, private val shuffleOrder: r0_2) :
    ConcatTimeline(holders.map { it.timeline }.toTypedArray()) {
    val windowCount = holders.size

    // Does not pass over empty child timelines, as Media3's concatenated timeline does.
    fun getFirstWindowIndex(shuffleModeEnabled: Boolean): Int = when {
        isEmpty() -> -1
        shuffleModeEnabled && shuffleOrder.b.size == windowCount -> shuffleOrder.b[0]
        else -> 0
    }
}
