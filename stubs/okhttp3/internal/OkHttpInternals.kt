// Stand-in for the OkHttp internals the app calls and the served okhttp keeps internal or private: the name it gives its
// threads, and Headers' name and value checks.
package okhttp3.internal

object OkHttpInternals {
    const val okHttpName = "OkHttp"

    /** A non-empty name of visible ASCII. */
    fun checkName(name: String) {
        require(name.isNotEmpty()) { "name is empty" }
        name.forEachIndexed { i, c -> require(c in '\u0021'..'\u007e') { "Unexpected char ${c.code} at $i in header name: $name" } }
    }

    /** Tabs and visible ASCII only. */
    fun checkValue(value: String, name: String) {
        value.forEachIndexed { i, c -> require(c == '\t' || c in '\u0020'..'\u007e') { "Unexpected char ${c.code} at $i in $name value" } }
    }
}
