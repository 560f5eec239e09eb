// Stand-in for Media3's HLS playlist tracker holder (outside code, not served): the bundle of each playlist URI.
package hls

import android.net.Uri
import playlist.PlaylistBundle

class HlsController(@JvmField val tracker: Tracker) {
    class Tracker {
        @JvmField val bundles = HashMap<Uri, PlaylistBundle>()
    }
}
