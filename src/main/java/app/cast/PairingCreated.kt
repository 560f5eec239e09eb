/*
 * CastCommand carrying a pairing code and url, plus an optional receiver token and an expiry in
 * epoch milliseconds.
 */
package app.cast

data class PairingCreated(
    val pairingCode: String,
    val pairingUrl: String,
    val receiverToken: String?,
    val expiresAtEpochMs: Long?,
) : CastCommand
