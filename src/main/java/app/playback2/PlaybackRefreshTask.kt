/*
 * Runnable that either publishes a player snapshot (mode 0) or retries a failed source (any other
 * mode), using the activity's pendingUrl and pendingIndex as the retry key and counter.
 */
package app.playback2

import app.cast.PlayerSnapshot
import com.aimovie.tv.MainActivity

class PlaybackRefreshTask(
    val state: PlayerSnapshot,
    val activity: MainActivity,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val playbackState = MainActivity.INITIAL_STATE

                val snapshotStateString = state.state
                if (snapshotStateString == "playing") {
                    // Reaching "playing" clears the retry key and count, so a later error on the
                    // same source gets a fresh three tries.
                    activity.pendingUrl = null
                    activity.pendingIndex = 0
                }

                activity.chrome.bind(state, snapshotStateString == "playing")
                activity.castClient.sendPlayerState(state, false)
            }
            else -> {
                val n = MainActivity.INITIAL_STATE
                // Builds the retry key from the variant, episode and line ids, with nulls as
                // empty: "v1", null, "L2" gives "v1||L2".
                val filteredValues = listOf(state.variantId, state.episodeId, state.lineId).joinToString(
                    "|",
                    transform = { it.orEmpty() }
                )
                // A different source replaces the key and restarts the count at zero.
                if (activity.pendingUrl != filteredValues) {
                    activity.pendingUrl = filteredValues
                    activity.pendingIndex = 0
                }

                val l = activity.pendingIndex

                // Retry the same source at most three times in a row
                if (l < 3) {
                    // The count is raised before refreshing, so counts 0, 1 and 2 each trigger a
                    // refresh and 3 stops them.
                    activity.pendingIndex = l + 1
                    activity.handleCommandResult(
                        activity.commandFactory.refresh(
                            state,
                            "playback_error_retry"
                        )
                    )
                }
            }
        }
    }
}
