package app.cast

/** A no-op message; it needs no response. */
object NoOp : CastCommand
