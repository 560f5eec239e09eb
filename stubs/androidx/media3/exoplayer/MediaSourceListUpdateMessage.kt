// Stand-in for Media3's MediaSourceListUpdateMessage (outside code, not served): the new source holders, shuffle order,
// start window and start position (µs).
package androidx.media3.exoplayer

import l0.r0_2

class MediaSourceListUpdateMessage(
    val mediaSourceHolders: List<MediaSourceHolder>, val shuffleOrder: r0_2, val windowIndex: Int, val positionUs: Long
)
