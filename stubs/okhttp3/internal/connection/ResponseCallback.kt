// Stand-in for OkHttp's response Callback as the dispatcher in PlaybackManager calls it (outside code): told of a failure.
package okhttp3.internal.connection

import java.io.IOException

fun interface ResponseCallback {
    /**
     * OkHttp's Callback also declares onResponse.
     */
    fun onFailure(e: IOException)
}
