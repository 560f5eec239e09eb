/*
 * Command result requesting one page of a variant's episodes by offset and limit.
 */
package app.cast

data class RequestEpisodePage(
    val requestId: String,
    val commandId: String?,
    val variantId: String,
    val offset: Int,
    val limit: Int,
    val loadingReason: String
) : CommandResult
