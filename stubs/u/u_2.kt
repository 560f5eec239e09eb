// Stand-in for Media3's MediaItem.ClippingProperties (shortened name u.u_2; outside code, not served).
package u

class u_2(val a: b1_2)
