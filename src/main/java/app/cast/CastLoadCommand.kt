/*
 * Load command: a stream url with its urlKind and headers, the title, an episode and line choice,
 * resume position and playback rate. It also carries a page of episodes (offset, limit, total,
 * hasMore) and the lineOptions. It travels with ttlMs, issuedAtEpochMs, an episodeToken and the
 * seamlessReplace flag.
 */
package app.cast

data class CastLoadCommand(
    val commandId: String?,
    val castSessionId: String?,
    val variantId: String?,
    val title: String,
    val episodeId: String?,
    val episodeLabel: String?,
    val lineId: String?,
    val url: String,
    val urlKind: String,
    val headers: Map<String, String>,
    val resumePositionSeconds: Long?,
    val playbackRate: Float?,
    val episodes: List<TvEpisode>,
    val lineOptions: List<TvLine>,
    val episodeOffset: Int,
    val episodeLimit: Int?,
    val episodeTotal: Int?,
    val episodeHasMore: Boolean?,
    val ttlMs: Long?,
    val issuedAtEpochMs: Long?,
    val episodeToken: String?,
    val seamlessReplace: Boolean,
) : CastCommand {
    /**
     * Overrides the generated data class toString so the text starts with CastLoad, not the class
     * name. It lists each constructor property by hand in declaration order, so a new property
     * stays out of the output until it is added here.
     */
    override fun toString(): String =
        "CastLoad(commandId=$commandId, castSessionId=$castSessionId, variantId=$variantId, title=$title, " +
            "episodeId=$episodeId, episodeLabel=$episodeLabel, lineId=$lineId, url=$url, urlKind=$urlKind, " +
            "headers=$headers, resumePositionSeconds=$resumePositionSeconds, playbackRate=$playbackRate, " +
            "episodes=$episodes, lineOptions=$lineOptions, episodeOffset=$episodeOffset, " +
            "episodeLimit=$episodeLimit, episodeTotal=$episodeTotal, episodeHasMore=$episodeHasMore, " +
            "ttlMs=$ttlMs, issuedAtEpochMs=$issuedAtEpochMs, episodeToken=$episodeToken, " +
            "seamlessReplace=$seamlessReplace)"
}
