// Stand-in for Media3's PlaybackInfo (outside code, not served): the player's state at one time: timeline `a`, period `b`,
// playback state `e` (1 idle, 2 buffering, 3 ready, 4 ended) and error `f`. TaskRunnable reads the first two by their long names.
package app.task

data class PlayerStateSnapshot(
    val a: Timeline,
    val b: PeriodId,
    val e: Int,
    val f: u.i0_2?,
    val positionUs: Long,
    val requestedPositionUs: Long,
) {
    val timeline: Timeline get() = a
    val periodId: PeriodId get() = b

    /** MediaPeriodId: the period uid `a`; no ads here. */
    data class PeriodId(val a: Any) {
        val uid: Any get() = a

        fun isAd(): Boolean = false

        companion object {
            /** The period of an empty timeline. */
            val EMPTY = PeriodId(Any())
        }
    }
}
