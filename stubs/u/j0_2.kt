// Stand-in for Media3's PlaybackParameters (shortened name u.j0_2; outside code, not served): `a` is the speed, `b` the pitch.
package u

data class j0_2(val a: Float, val b: Float)
