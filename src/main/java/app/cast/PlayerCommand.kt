/*
 * CastCommand naming a player action by the string command. Every other field is nullable, so each
 * message holds only the values it sets, with issuedAtEpochMs and ttlMs giving its timing.
 */
package app.cast

data class PlayerCommand(
    val commandId: String?,
    val command: String,
    val seconds: Long?,
    val positionSeconds: Long?,
    val playbackRate: Float?,
    val volumePercent: Int?,
    val muted: Boolean?,
    val episodeId: String?,
    val episodeIndex: Int?,
    val lineId: String?,
    val issuedAtEpochMs: Long?,
    val ttlMs: Long?,
) : CastCommand
