// Stand-in for Media3's Assertions (outside code, not served).
package v

open class g_2 {
    companion object {
        /** checkState: throws IllegalStateException when [expression] is false. */
        fun v(expression: Boolean) = check(expression)
    }
}
