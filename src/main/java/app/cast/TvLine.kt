/*
 * Immutable description of one playable line: its URL and kind, request headers, resolution flags,
 * and priority and preference weight.
 */
package app.cast

data class TvLine(
    val id: String,
    val label: String?,
    val url: String?,
    val urlKind: String,
    val headers: Map<*, *>,
    val resolved: Boolean?,
    val resolveMode: String?,
    val resolveRequired: Boolean,
    val defaultPriority: Boolean,
    val preferenceWeight: Int,
)
