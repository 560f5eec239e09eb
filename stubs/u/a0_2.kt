// Stand-in for Media3's MediaItem (shortened name u.a0_2; outside code, not served): what to play; `b` is its local configuration (URI).
package u

class a0_2(val a: String, val e: u_2, val b: x_2?, val c: w_2, val d: d0_2, val f: y_2)
