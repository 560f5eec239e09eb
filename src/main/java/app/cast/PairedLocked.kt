/*
 * CastCommand with an optional device id and an optional message.
 */
package app.cast

data class PairedLocked(val deviceId: String?, val message: String?) : CastCommand
