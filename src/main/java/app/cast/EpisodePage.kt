/*
 * CastCommand holding one page of a variant's episodes; offset and limit are required, while total
 * and hasMore are nullable.
 */
package app.cast

data class EpisodePage(
    val requestId: String?,
    val variantId: String,
    val episodes: List<TvEpisode>,
    val offset: Int,
    val limit: Int,
    val total: Int?,
    val hasMore: Boolean?,
) : CastCommand
