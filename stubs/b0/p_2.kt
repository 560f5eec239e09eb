// Stand-in for Media3's ExoPlayer.Builder (shortened name b0.p_2; outside code, not served): `e` track selector and `f` load control suppliers, `z` built.
package b0

import a2.g0_2
import android.content.Context

class p_2(val a: Context) {
    var e: g0_2? = null
    var f: g0_2? = null
    var z = false
}
