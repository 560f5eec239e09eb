// Stand-in for a Media3 callback (outside code, not served): runs once the AudioManager is known.
package support

fun interface AudioReadyCallback {
    fun onReady()
}
