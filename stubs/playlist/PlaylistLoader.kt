// Stand-in for Media3's MediaPlaylistBundle deferred loading (outside code, not served): the playlists it loaded.
package playlist

import android.net.Uri

class PlaylistLoader {
    @JvmField var loadPending = false
    @JvmField val loaded = ArrayList<Uri>()

    fun loadPlaylist(uri: Uri) {
        // Only records uri; nothing loads.
        loaded.add(uri)
    }
}
