// Stand-in for Media3's Assertions (outside code, not served).
package androidx.media3.common.util

object Assertions {
    /** Throws IllegalStateException when [expression] is false. */
    fun checkState(expression: Boolean) = check(expression)
}
