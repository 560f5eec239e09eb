// Stand-in for Media3's ExoPlayerImplInternal.PlaybackInfoUpdate (outside code, not served): the loading side's new state
// and how many of the player's operations it acknowledges; TaskRunnable 0 applies it on the main looper.
package engine

import app.task.PlayerStateSnapshot

class PlayerStateUpdate(
    val info: PlayerStateSnapshot,
    val operationAcks: Int,
    val hasPositionDiscontinuity: Boolean = false,
    val discontinuityReason: Int = 0,
)
