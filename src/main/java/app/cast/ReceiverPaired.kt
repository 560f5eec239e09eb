/*
 * CastCommand for a pairing. Every field is nullable, covering controller, receiver token, cast
 * session and user details.
 */
package app.cast

data class ReceiverPaired(
    val controllerName: String?,
    val controllerId: String?,
    val receiverToken: String?,
    val castSessionId: String?,
    val userDisplayName: String?,
    val userSessionId: String?,
) : CastCommand
