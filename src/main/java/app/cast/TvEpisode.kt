/*
 * One episode: optional label, index and URL, plus URL kind, headers and token.
 */
package app.cast

data class TvEpisode(
    val id: String,
    val label: String?,
    val index: Int?,
    val url: String?,
    val urlKind: String,
    val headers: Map<String, String>,
    val token: String?
)
