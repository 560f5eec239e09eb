/*
 * Tests CachingDataSource over an in-memory upstream whose stream may begin with a PNG-signed
 * header before 188-byte packets. On a first open it probes for where the packets start and
 * records that header size per URI through the get/set pair. It then serves only the bytes after
 * the header, and later opens read the stored size and open the upstream past it. A stored 0 marks
 * a stream with no header. JUnit makes a new instance per test, so each test has its own
 * CacheStore.
 */
package media.cache

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CachingDataSourceTest {
    /** Serves [body] from any position, up to a set length, and records each open and the bytes read. */
    private class Upstream(val body: ByteArray) : DataSource.Factory {
        val opens = mutableListOf<DataSpec>()
        var bytesRead = 0

        override fun createDataSource(): DataSource = object : DataSource {
            // position and end bound what read() serves, and open() sets both from the DataSpec.
            var position = 0
            var end = 0
            override fun addTransferListener(transferListener: TransferListener) {}
            override fun open(dataSpec: DataSpec): Long {
                opens += dataSpec
                position = dataSpec.position.toInt()
                // An unset length serves to the end of body. Otherwise exactly length bytes from
                // position are served, and that count is what open returns.
                end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) body.size else position + dataSpec.length.toInt()
                return (end - position).toLong()
            }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                if (position == end) return C.RESULT_END_OF_INPUT
                val n = minOf(length, end - position)
                body.copyInto(buffer, offset, position, position + n)
                position += n
                bytesRead += n
                return n
            }
            override fun getUri(): Uri? = null
            override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()
            override fun close() {}
        }
    }

    private val uri = Uri.parse("http://127.0.0.1/seg0.ts")
    private val store = CacheStore()
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** A PNG signature and [size] - 8 more bytes, one of them a lone 0x47 that does not repeat. */
    private fun pngHeader(size: Int) = png + ByteArray(size - png.size) { if (it == 12) 0x47 else 0x11 }

    /**
     * Builds packets of 188 bytes, each starting with 0x47 and filled with its one-based packet
     * number, so ts(5) is 940 bytes.
     */
    private fun ts(packets: Int) = ByteArray(packets * 188) { if (it % 188 == 0) 0x47 else (it / 188 + 1).toByte() }

    /**
     * Opens a fresh CachingDataSource on the shared store and reads in 1000-byte chunks until end
     * of input. It returns the length open() reported together with the bytes read.
     */
    private fun openAndRead(upstream: Upstream, position: Long = 0L, length: Long = C.LENGTH_UNSET.toLong()): Pair<Long, ByteArray> {
        val source = CachingDataSource(upstream, store::get, store::set)
        val opened = source.open(DataSpec(uri, position, length))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1000)
        while (true) {
            val n = source.read(buffer, 0, buffer.size)
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, n)
        }
        source.close()
        return opened to out.toByteArray()
    }

    @Test
    fun pngHeadedStreamReadsFromFirstSyncAndLaterOpensSkipTheProbe() {
        val stream = ts(5)
        val upstream = Upstream(pngHeader(300) + stream)
        // A 300-byte header plus 940 stream bytes: open reports 940, serves the stream exactly and
        // records 300 for the URI.
        val (length, bytes) = openAndRead(upstream)
        assertEquals(stream.size.toLong(), length)
        assertArrayEquals(stream, bytes)
        assertEquals(300, store[uri.toString()])

        // The header size is known now: the upstream is opened once, straight past the header.
        val again = Upstream(upstream.body)
        val (lengthAt, bytesAt) = openAndRead(again, 10L)
        // Position 10 maps to 300 + 10 = 310 upstream, leaving 940 - 10 = 930 bytes.
        assertEquals(listOf(310L), again.opens.map { it.position })
        assertEquals(stream.size - 10L, lengthAt)
        assertArrayEquals(stream.copyOfRange(10, stream.size), bytesAt)
    }

    @Test
    fun openPastZeroProbesFromTheStartFirst() {
        val stream = ts(3)
        val upstream = Upstream(pngHeader(100) + stream)
        val (_, bytes) = openAndRead(upstream, 188L)
        // With no stored size, an open at 188 first reads from 0 to find the 100-byte header. It
        // then reopens at 100 + 188 = 288.
        assertEquals(listOf(0L, 288L), upstream.opens.map { it.position })
        assertArrayEquals(stream.copyOfRange(188, stream.size), bytes)
        assertEquals(100, store[uri.toString()])
    }

    @Test
    fun boundedFirstOpenServesTheRequestedLengthAsACachedOpenDoes() {
        val stream = ts(3)
        val upstream = Upstream(pngHeader(100) + stream)
        // Only 300 of the 564 stream bytes are asked for, and exactly 300 come back, even though
        // this same open also probed the header.
        val (length, bytes) = openAndRead(upstream, 0L, 300L)
        assertEquals(300L, length)
        assertArrayEquals(stream.copyOf(300), bytes)
        assertEquals(100, store[uri.toString()])
    }

    @Test
    fun plainStreamIsServedWhole() {
        val body = ts(4)
        val (length, bytes) = openAndRead(Upstream(body))
        assertEquals(body.size.toLong(), length)
        assertArrayEquals(body, bytes)
        // No header is found, so all 752 bytes come back unchanged and 0 is stored.
        assertEquals(0, store[uri.toString()])
    }

    @Test
    fun probingStopsAtTheEndOrTheLimit() {
        // Too short to show a repeating sync: probing reads to the end and finds no header.
        val short = pngHeader(40) + ts(1).copyOf(100)
        // The whole 140 bytes, header included, are served as they are.
        assertArrayEquals(short, openAndRead(Upstream(short)).second)
        assertEquals(0, store[uri.toString()])

        // No sync at all: probing stops at the limit and the body is served whole.
        val long = pngHeader(CachingDataSource.PROBE_BYTES + 5000)
        val upstream = Upstream(long)
        // A lookup that always returns null and a setter that discards the size make this open
        // probe on its own.
        val source = CachingDataSource(upstream, { null }, { _, _ -> })
        assertEquals(long.size.toLong(), source.open(DataSpec(uri, 0L, C.LENGTH_UNSET.toLong())))
        // open() alone read exactly PROBE_BYTES from the upstream, so the probe stops at the
        // limit.
        assertEquals(CachingDataSource.PROBE_BYTES, upstream.bytesRead)
    }
}
