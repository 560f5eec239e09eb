// Stand-in for Media3's Assertions (outside code, not served).
package app.check

object StateChecks {
    @JvmStatic
    fun checkState(expression: Boolean) = check(expression)
}
