/*
 * Runnable that sizes the fill and knob bars as clamped fractions of the track width. It is meant
 * to run after layout.
 */
package app.picker

import android.widget.FrameLayout

internal class ProgressBarWidthUpdater(
    private val owner: PlaybackOverlay,
    private val leftFraction: Float,
    private val rightFraction: Float,
) : Runnable {
    override fun run() {
        // If the track has not been measured yet it does nothing. For a track 400 px wide and a
        // fraction of 0.25, the bar is set to 100 px.
        val width = owner.progressTrack.width.takeIf { it > 0 } ?: return
        owner.progressFill.layoutParams =
            (owner.progressFill.layoutParams as FrameLayout.LayoutParams).apply {
                this.width = (width * leftFraction.coerceIn(0f, 1f)).toInt()
            }
        owner.progressKnob.layoutParams =
            (owner.progressKnob.layoutParams as FrameLayout.LayoutParams).apply {
                this.width = (width * rightFraction.coerceIn(0f, 1f)).toInt()
            }
    }
}
