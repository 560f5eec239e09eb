/*
 * Paging metadata for episodes, where offset is required and limit, total and hasMore may be null.
 */
package app.cast

data class TvEpisodePage(
    val offset: Int,
    val limit: Int?,
    val total: Int?,
    val hasMore: Boolean?
)
