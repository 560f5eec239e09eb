// Stand-in for Media3's DefaultTrackSelector (shortened name o0.p_2; outside code, not served): holds its parameters, `j()` reads and `b()` sets them.
package o0

import android.content.Context

class p_2(context: Context) {
    private var parameters = k_2(j_2(null))

    fun j(): k_2 = parameters

    fun b(parameters: k_2) {
        this.parameters = parameters
    }
}
