// Stand-in for OkHttp's RealCall (outside code, not served): f its client, g its response callback.
package f4

import java.io.IOException

class i_2(@JvmField val f: Client, @JvmField val g: o4.f_2) {
    /** Why the call stopped exchanging, once it has. */
    @JvmField var failure: IOException? = null

    /** noMoreExchanges */
    fun h(e: IOException) {
        failure = e
    }

    /** The OkHttpClient: f its dispatcher. */
    class Client(@JvmField val f: app.playback.PlaybackManager)
}
