/*
 * CommandResult carrying the line id to apply and an optional command id.
 */
package app.cast

data class ApplyLine(val commandId: String?, val lineId: String) : CommandResult
