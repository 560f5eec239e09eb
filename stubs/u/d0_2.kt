// Stand-in for Media3's MediaMetadata (shortened name u.d0_2; outside code, not served): `a` is the title.
package u

class d0_2(builder: c0_2) {
    val a: String? = builder.a
}
