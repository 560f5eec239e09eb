package app.network

/**
 * The URL in use and the failures counted in the current cycle.
 */
class UrlRotation(val urls: List<String>) {
    var index = 0
    var failedAttempts = 0
}
