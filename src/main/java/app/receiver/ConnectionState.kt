package app.receiver

/**
 * The ordinal order is the one TaskRunnable 17 switches on.
 */
enum class ConnectionState {
  Waiting,
  Connecting,
  Connected,
  Reconnecting,
  Disconnected,
}
