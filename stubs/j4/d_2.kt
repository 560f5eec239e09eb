// Stand-in for Guava's Ints and OkHttp's header and method checks (outside code, not served): the static helpers the app calls.
package j4

open class d_2 {
    companion object {
        /** Headers.checkName: a non-empty name of visible ASCII. */
        fun f(name: String) {
            require(name.isNotEmpty()) { "name is empty" }
            name.forEachIndexed { i, c -> require(c in '\u0021'..'\u007e') { "Unexpected char ${c.code} at $i in header name: $name" } }
        }

        /** Headers.checkValue: tabs and visible ASCII only. */
        fun g(value: String, name: String) {
            value.forEachIndexed { i, c -> require(c == '\t' || c in '\u0020'..'\u007e') { "Unexpected char ${c.code} at $i in $name value" } }
        }

        /** HttpMethod.permitsRequestBody */
        fun L(method: String) = !(method == "GET" || method == "HEAD")

        /** The int nearest to [value]. */
        fun Q(value: Long): Int = value.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }
}
