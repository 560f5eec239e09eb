// Stand-in for OkHttp's Transmitter, the call side the dispatcher in PlaybackManager reaches (outside code; the served
// okhttp has none): its client and its response callback.
package okhttp3.internal.connection

import java.io.IOException

class Transmitter(@JvmField val client: Client, @JvmField val responseCallback: ResponseCallback) {
    /** Why the call stopped exchanging, once it has. */
    @JvmField var failure: IOException? = null

    fun noMoreExchanges(e: IOException) {
        // Only records e; OkHttp's also releases the call's connection.
        failure = e
    }

    /** The OkHttpClient: its dispatcher. */
    class Client(@JvmField val dispatcher: app.playback.PlaybackManager)
}
