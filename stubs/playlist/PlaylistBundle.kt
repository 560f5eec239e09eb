// Stand-in for Media3's DefaultHlsPlaylistTracker.MediaPlaylistBundle (outside code, not served): the loads asked of it.
package playlist

import android.net.Uri

class PlaylistBundle {
    @JvmField val requested = ArrayList<Uri>()

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun load(bundle: PlaylistBundle, uri: Uri, allowDeferred: Boolean) {
            // Only records uri; nothing loads.
            bundle.requested.add(uri)
        }
    }
}
