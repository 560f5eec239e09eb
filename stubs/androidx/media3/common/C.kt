// Stand-in for Media3's C constants (outside code, not served).
package androidx.media3.common

object C {
    const val TIME_UNSET = -9223372036854775807L
    const val RESULT_END_OF_INPUT = -1
    const val LENGTH_UNSET = -1
}
