// Stand-in for Media3's MediaMetadata.Builder (shortened name u.c0_2; outside code, not served): `a` is the title.
package u

class c0_2 {
    var a: String? = null
}
