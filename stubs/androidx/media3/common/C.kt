// Stand-in for Media3's C constants (outside code, not served).
package androidx.media3.common

object C {
    const val RESULT_END_OF_INPUT = -1
    const val LENGTH_UNSET = -1
}
