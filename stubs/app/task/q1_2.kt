// Stand-in for Media3's PlaylistTimeline (shortened name app.task.q1_2; outside code, not served): one window per source
// holder; `d` is the window count, `a(shuffled)` the first window.
package app.task

import l0.r0_2

class q1_2(val holders: List<e0_2>, private val shuffleOrder: r0_2) : ConcatTimeline(holders.map { it.timeline }.toTypedArray()) {
    val d = holders.size

    fun a(shuffleModeEnabled: Boolean): Int = when {
        p() -> -1
        shuffleModeEnabled && shuffleOrder.b.size == d -> shuffleOrder.b[0]
        else -> 0
    }
}
