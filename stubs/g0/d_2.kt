// Stand-in for Media3's DefaultHlsPlaylistTracker (shortened name g0.d_2; outside code, not served): loads a playlist through the data sources.
package g0

import android.net.Uri
import androidx.media3.datasource.DataSource
import l0.a_2

class d_2(private val a: DataSource.Factory, loadErrorPolicy: b0.j_2, private val c: t_2) {
    /** Loads the media playlist at [uri]; a master playlist is followed to its first variant. */
    fun load(uri: Uri): t_2.Playlist {
        // Loads once, synchronously; Media3 reloads live playlists.
        val playlist = c.parse(uri, String(a_2.readAll(a, uri)))
        return if (playlist.isMaster) load(playlist.uris.first()) else playlist
    }
}
