/*
 * Immutable value that pairs a label with an integer offset and limit, compared by value.
 */
package app.picker

internal data class EpisodeGroup(
    val label: String,
    val offset: Int,
    val limit: Int,
)
