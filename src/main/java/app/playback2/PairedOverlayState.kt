/*
 * Immutable record of the controller, user and cast session identifiers shown together.
 */
package app.playback2

data class PairedOverlayState(
    val controllerName: String?,
    val controllerId: String?,
    val userDisplayName: String?,
    val userSessionId: String?,
    val castSessionId: String?
)
