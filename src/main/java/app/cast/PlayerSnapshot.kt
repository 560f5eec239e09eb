/*
 * Immutable snapshot of the player: playback state and reason, current title, episode and line,
 * position, rate and volume, which navigation steps are allowed, and one page of episodes with its
 * paging fields.
 */
package app.cast

data class PlayerSnapshot(
    val state: String,
    val reason: String,
    val title: String?,
    val variantId: String?,
    val episodeId: String?,
    val episodeLabel: String?,
    val lineId: String?,
    val lineLabel: String?,
    val positionSeconds: Long,
    val durationSeconds: Long?,
    val playbackRate: Float,
    val volumePercent: Int?,
    val muted: Boolean?,
    val volumeFixed: Boolean,
    val bufferedPercent: Int,
    val error: String?,
    val canPreviousEpisode: Boolean,
    val canNextEpisode: Boolean,
    val canPreviousLine: Boolean,
    val canNextLine: Boolean,
    val episodes: List<TvEpisode>,
    val lineOptions: List<TvLine>,
    val episodeOffset: Int,
    val episodeLimit: Int,
    val episodeTotal: Int?,
    val episodeHasMore: Boolean?,
    val updatedAtEpochMs: Long
) {
    /**
     * Returns a copy that changes only state, while reason, error, position and updatedAtEpochMs
     * carry over unchanged.
     */
    fun asLoading(): PlayerSnapshot = copy(state = "loading")
}
