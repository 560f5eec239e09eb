/*
 * CommandResult carrying a status string and an optional command id.
 */
package app.cast

data class Reject(val commandId: String?, val status: String) : CommandResult
