package app.receiver

/**
 * The cast server's WebSocket URLs, tried in turn.
 */
data class ReceiverConfig(val urls: List<String>)
