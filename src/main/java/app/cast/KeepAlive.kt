package app.cast

/** A keep-alive message; it needs no response. */
object KeepAlive : CastCommand
