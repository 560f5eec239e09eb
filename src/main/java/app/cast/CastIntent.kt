package app.cast

/** A cast playback intent. */
data class CastIntent(
    val commandId: String?,
    val requestId: String?,
    val variantId: String,
    val title: String?,
    val episode: String?,
    val line: String?,
    val resumePositionSeconds: Long?,
    val playbackRate: Float?,
    val episodeLimit: Int?,
    val episodeOffset: Int?,
    val episodeToken: String?,
) : CastCommand
