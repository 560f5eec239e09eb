// Stand-in for a Media3 type (shortened name u.k0, Media3's Player.Commands; outside code, not served): only named in Player.Listener signatures.
package u

class k0
