// Stand-in for a Media3 type (shortened name u.n0_2, Media3's Player.PositionInfo; outside code, not served): only named in Player.Listener signatures.
package u

class n0_2
