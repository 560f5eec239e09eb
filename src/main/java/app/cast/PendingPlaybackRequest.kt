/*
 * Plain record pairing a CastIntent and its Kind with an optional EpisodePage; it is outside both
 * sealed families.
 */
package app.cast

data class PendingPlaybackRequest(
    val intent: CastIntent,
    val kind: Kind,
    val episodePage: EpisodePage?,
)
