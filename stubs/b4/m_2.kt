// Stand-in for OkHttp's Headers.Builder (outside code, not served): names and values in order.
package b4

import okhttp3.Headers

class m_2(capacity: Int) {
    private val namesAndValues = ArrayList<String>(capacity)

    /** addLenient */
    fun f(name: String, value: String) {
        namesAndValues.add(name)
        namesAndValues.add(value.trim())
    }

    /** removeAll: drops every value of [name], ignoring case. */
    fun i(name: String) {
        var index = 0
        while (index < namesAndValues.size) {
            if (name.equals(namesAndValues[index], ignoreCase = true)) {
                namesAndValues.subList(index, index + 2).clear()
            } else {
                index += 2
            }
        }
    }

    /** build */
    fun g(): Headers = Headers.headersOf(*namesAndValues.toTypedArray())
}
