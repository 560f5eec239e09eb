// Stand-in for Media3's IllegalSeekPositionException (shortened name u.r_2; outside code, not served).
package u

class r_2 : IllegalStateException()
