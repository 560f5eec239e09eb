// Stand-in for Media3's MediaItem.RequestMetadata (shortened name u.y_2; outside code, not served): `a` is the empty one.
package u

class y_2 private constructor() {
    companion object {
        val a = y_2()
    }
}
