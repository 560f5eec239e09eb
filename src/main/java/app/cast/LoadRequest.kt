/*
 * CommandResult wrapping a CastIntent and a loading reason; kind defaults to Kind.Source.
 */
package app.cast

data class Request(val intent: CastIntent, val loadingReason: String, val kind: Kind = Kind.Source) : CommandResult
