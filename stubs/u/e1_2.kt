// Stand-in for a Media3 type (shortened name u.e1_2, Media3's Format; outside code, not served): only named in Player.Listener signatures.
package u

class e1_2
