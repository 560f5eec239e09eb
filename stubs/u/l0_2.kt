// Stand-in for a Media3 type (shortened name u.l0_2, Media3's Player.Events; outside code, not served): only named in Player.Listener signatures.
package u

class l0_2
