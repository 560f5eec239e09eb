// Stand-in for Media3's DefaultHlsPlaylistParserFactory (shortened name g0.t_2; outside code, not served): reads an HLS playlist's text.
package g0

import android.net.Uri
import java.net.URI
import androidx.media3.common.PlaybackException

open class t_2 {
    /** A master playlist lists variant playlists; a media playlist lists its segments, [durationUs] their #EXTINF sum. */
    class Playlist(val isMaster: Boolean, val uris: List<Uri>, val durationUs: Long)

    /** Throws a PlaybackException with code 3002 (ERROR_CODE_PARSING_MANIFEST_MALFORMED) for text that is no playlist. */
    open fun parse(playlistUri: Uri, text: String): Playlist {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "#EXTM3U") throw PlaybackException("Input does not start with the #EXTM3U header", null, 3002)
        val base = URI(playlistUri.toString())
        val uris = lines.filter { !it.startsWith("#") }.map { Uri.parse(base.resolve(it).toString()) }
        if (uris.isEmpty()) throw PlaybackException("The playlist lists no URI", null, 3002)
        val durationUs = lines.filter { it.startsWith("#EXTINF:") }
            .sumOf { (it.substringAfter(':').substringBefore(',').toDouble() * 1_000_000).toLong() }
        /**
         * Only segment URIs and #EXTINF are read; Media3's parser also reads tags such as
         * EXT-X-MEDIA, EXT-X-KEY and EXT-X-BYTERANGE.
         */
        return Playlist(lines.any { it.startsWith("#EXT-X-STREAM-INF") }, uris, durationUs)
    }
}
