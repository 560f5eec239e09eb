// Stand-in for a Media3 type (shortened name u.y0_2, Media3's Tracks; outside code, not served): only named in Player.Listener signatures.
package u

class y0_2
