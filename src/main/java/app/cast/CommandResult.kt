/*
 * Sealed root of results such as ApplyLine, Request and Reject, so a when over it can be
 * exhaustive.
 */
package app.cast

sealed interface CommandResult
