// Stand-in for Media3's BaseMediaSource (shortened name l0.a_2; outside code, not served): a source the player stand-in
// prepares on its loading thread by opening the media through the app's data sources.
package l0

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import app.task.Timeline
import java.io.ByteArrayOutputStream
import androidx.media3.common.MediaItem

/**
 * Unlike Media3, whose sources prepare asynchronously and report errors through
 * maybeThrowSourceInfoRefreshError, prepareSource here blocks and throws directly.
 */
abstract class a_2(val mediaItem: MediaItem) {
    /** One window; its duration (µs) is set once prepareSource has read it. */
    @Volatile var timeline = Timeline(androidx.media3.common.C.TIME_UNSET)

    /** Opens the media; throws when it cannot be read. */
    abstract fun prepareSource()

    companion object {
        /** Opens [uri] with a new source from [factory] and reads up to [limit] bytes. */
        fun readAll(factory: DataSource.Factory, uri: Uri, limit: Int = Int.MAX_VALUE): ByteArray {
            val source = factory.createDataSource()
            try {
                source.open(DataSpec(uri, 0L, -1L))
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (out.size() < limit) {
                    val read = source.read(buffer, 0, minOf(buffer.size, limit - out.size()))
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
                return out.toByteArray()
            } finally {
                source.close()
            }
        }
    }
}
