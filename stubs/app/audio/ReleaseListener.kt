// Stand-in for Media3's AudioSink.Listener (outside code, not served): told once an audio track is released.
package app.audio

fun interface ReleaseListener {
    fun onReleased()
}
