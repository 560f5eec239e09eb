// Stand-in for Media3's PlaybackInfo (outside code, not served): the player's state at one time: its timeline, period,
// playback state (1 idle, 2 buffering, 3 ready, 4 ended) and error.
package app.task

/**
 * Lacks PlaybackInfo's buffering, loading and playWhenReady fields.
 */
data class PlayerStateSnapshot(
    val timeline: Timeline,
    val periodId: PeriodId,
    val playbackState: Int,
    val playbackError: androidx.media3.common.PlaybackException?,
    val positionUs: Long,
    val requestedPositionUs: Long,
) {
    /** MediaPeriodId: the period uid; no ads here. */
    data class PeriodId(val uid: Any) {
        fun isAd(): Boolean = false

        companion object {
            /** The period of an empty timeline. */
            val EMPTY = PeriodId(Any())
        }
    }
}
