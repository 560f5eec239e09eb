/*
 * Plain record of a pending episode page request; it implements neither CastCommand nor
 * CommandResult.
 */
package app.cast

data class PendingEpisodePageRequest(
    val commandId: String?,
    val variantId: String,
    val episode: String,
    val reason: String,
    val boundaryFallback: Int,
)
