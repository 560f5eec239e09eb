/*
 * CastCommand with a required error code and an optional message.
 */
package app.cast

data class ProtocolError(val code: String, val message: String?) : CastCommand
