// Stand-in for Media3's HlsMediaSource (shortened name f0.n_2; outside code, not served): loads the playlist, then opens
// and reads its first segment, which must start as an MPEG-TS (0x47) or fragmented MP4 stream.
package f0

import android.util.Log
import androidx.media3.datasource.DataSource
import app.task.Timeline
import g0.d_2
import l0.a_2
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException

class n_2(
    mediaItem: MediaItem, private val dataSourceFactory: DataSource.Factory, extractorFactory: c_2, compositeLoaderFactory: Any?,
    drmSessionManager: e0.f_2, loadErrorPolicy: b0.j_2, private val playlistTracker: d_2,
    elapsedRealtimeOffsetMs: Long, allowChunklessPreparation: Boolean, metadataType: Int
) : a_2(mediaItem) {
    override fun prepareSource() {
        // Unlike Media3, this reads the playlist and whole first segment at once; the extractor,
        // DRM and error-policy arguments go unused.
        val playlist = playlistTracker.load(checkNotNull(mediaItem.localConfiguration).uri)
        val segment = playlist.uris.first()
        Log.i(TAG, "segment request $segment")
        val bytes = readAll(dataSourceFactory, segment)
        val ts = bytes.isNotEmpty() && bytes[0] == 0x47.toByte()
        val mp4 = bytes.size >= 8 && String(bytes, 4, 4) in setOf("ftyp", "styp", "moof", "sidx")
        if (!ts && !mp4) throw PlaybackException("None of the available extractors could read the stream.", null, 3003)
        Log.i(TAG, "segment $segment: ${bytes.size} bytes of ${if (ts) "MPEG-TS" else "MP4"}")
        timeline = Timeline(playlist.durationUs)
    }

    private companion object {
        const val TAG = "HlsMediaSource"
    }
}
