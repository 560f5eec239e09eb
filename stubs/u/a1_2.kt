// Stand-in for a Media3 type (shortened name u.a1_2; outside code, not served): only named in a Player.Listener signature.
package u

class a1_2
