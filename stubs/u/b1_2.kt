// Stand-in for Media3's MediaItem.ClippingConfiguration.Builder (shortened name u.b1_2; outside code, not served): no clipping.
package u

class b1_2
