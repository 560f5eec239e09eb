// Stand-in for Media3's ProgressiveMediaSource (shortened name l0.i0_2; outside code, not served): opens the URL and reads its start.
package l0

import a2.g0_2
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.common.MediaItem

class i0_2(
    mediaItem: MediaItem, private val dataSourceFactory: DataSource.Factory, extractors: g0_2,
    drmSessionManager: e0.f_2, loadErrorPolicy: b0.j_2
) : a_2(mediaItem) {
    override fun prepareSource() {
        val uri = checkNotNull(mediaItem.localConfiguration).uri
        Log.i("ProgressiveMediaSource", "media request $uri")
        // Nothing is extracted, so the timeline's duration stays unset.
        readAll(dataSourceFactory, uri, 64 * 1024)
    }
}
