// Stand-in for a Media3 type (shortened name u.f0_2; outside code, not served): only named in a Player.Listener signature.
package u

class f0_2
