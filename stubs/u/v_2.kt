// Stand-in for Media3's MediaItem.LiveConfiguration.Builder (shortened name u.v_2; outside code, not served): the defaults.
package u

class v_2
