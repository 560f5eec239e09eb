// Stand-in for Media3's PlaybackParameters (outside code, not served).
package androidx.media3.common

data class PlaybackParameters(val speed: Float, val pitch: Float)
