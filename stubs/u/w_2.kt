// Stand-in for Media3's MediaItem.LiveConfiguration (shortened name u.w_2; outside code, not served).
package u

class w_2(val a: v_2)
