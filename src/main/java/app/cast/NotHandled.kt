package app.cast

/** The command is left to the player controller. */
object NotHandled : CommandResult
