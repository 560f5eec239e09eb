// Stand-in for Media3's HlsMediaSource (outside code, not served): only its Factory's settings, which PlayerController reads
// to build the source (f0.n_2).
package androidx.media3.exoplayer.hls

import androidx.media3.datasource.DataSource
import f0.c_2
import g0.d_2
import g0.t_2

object HlsMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) {
        val a = dataSourceFactory
        var b = c_2()
        var c: Any? = null
        var d = 0
        var e = t_2()
        var f: (DataSource.Factory, b0.j_2, t_2) -> d_2 = ::d_2
        var g: Any? = null
        var h = e0.f_2.a
        var i = b0.j_2(-1)
        var j = false
        var k = 1
        var l = androidx.media3.common.C.TIME_UNSET
    }
}
