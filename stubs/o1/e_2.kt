// Stand-in for Media3's DefaultHttpDataSource.Factory (shortened name o1.e_2; outside code, not served): its sources do a
// real HTTP GET with the request properties `i` (headers), user agent `j` and timeouts `f` (connect) / `g` (read).
package o1

import a0.d_2
import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import androidx.media3.common.PlaybackException

class e_2(flags: Int) : DataSource.Factory {
    val i = d_2()
    /** allowCrossProtocolRedirects */
    var h = false
    var f = 8000
    var g = 8000
    var j: String? = null

    override fun createDataSource(): DataSource = Source()

    private inner class Source : DataSource {
        private var uri: Uri? = null
        private var connection: URLConnection? = null
        private var input: InputStream? = null
        private var bytesRemaining = -1L

        /** No transfer events are reported. */
        override fun addTransferListener(transferListener: TransferListener) {}

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            val headers = synchronized(i) { i.h ?: HashMap(i.g).also { i.h = it } }
            // Field h is never read, so HTTP-to-HTTPS redirects are not followed, whereas Media3
            // follows them when allowCrossProtocolRedirects is set.
            val conn = URL(dataSpec.uri.toString()).openConnection()
            connection = conn
            conn.connectTimeout = f
            conn.readTimeout = g
            j?.let { conn.setRequestProperty("User-Agent", it) }
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            if (dataSpec.position > 0 || dataSpec.length != -1L) {
                val end = if (dataSpec.length == -1L) "" else (dataSpec.position + dataSpec.length - 1).toString()
                conn.setRequestProperty("Range", "bytes=${dataSpec.position}-$end")
            }
            // The codes are PlaybackException's: 2001 connection failed, 2002 timeout, 2004 bad HTTP status, 2005 file not found.
            val status = try {
                (conn as? HttpURLConnection)?.responseCode ?: 200.also { conn.connect() }
            } catch (e: SocketTimeoutException) {
                throw PlaybackException(e.toString(), e, 2002)
            } catch (e: FileNotFoundException) {
                throw PlaybackException(e.toString(), e, 2005)
            } catch (e: IOException) {
                throw PlaybackException(e.toString(), e, 2001)
            }
            Log.i(TAG, "GET ${dataSpec.uri} -> $status")
            // Any status below 400 passes, 3xx included; Media3's DefaultHttpDataSource rejects
            // every status outside 200 to 299.
            if (status >= 400) {
                close()
                throw PlaybackException("Response code: $status", null, 2004)
            }
            val stream = conn.getInputStream()
            input = stream
            // A server that ignores the range sends the whole body: skip to the position.
            var skip = if (status == 206) 0L else dataSpec.position
            while (skip > 0) {
                val skipped = stream.skip(skip)
                if (skipped <= 0) break
                skip -= skipped
            }
            val total = conn.contentLengthLong
            bytesRemaining = when {
                dataSpec.length != -1L -> dataSpec.length
                total < 0 -> -1L
                status == 206 -> total
                else -> maxOf(0L, total - dataSpec.position)
            }
            return bytesRemaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (bytesRemaining == 0L) return -1
            val toRead = if (bytesRemaining < 0) length else minOf(length.toLong(), bytesRemaining).toInt()
            val read = checkNotNull(input).read(buffer, offset, toRead)
            if (read < 0) return -1
            if (bytesRemaining > 0) bytesRemaining -= read
            return read
        }

        override fun getUri(): Uri? = uri

        override fun getResponseHeaders(): Map<String, List<String>> =
            connection?.headerFields?.filterKeys { it != null } ?: emptyMap()

        override fun close() {
            runCatching { input?.close() }
            (connection as? HttpURLConnection)?.disconnect()
            input = null
            connection = null
        }
    }

    private companion object {
        const val TAG = "HttpDataSource"
    }
}
