package media.cache

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayOutputStream

/**
 * A [DataSource] that probes the start of each stream with [Sniffer] and skips the
 * leading header it finds.
 *
 * The header size per URI is read through [cacheLookup] and recorded through
 * [cacheStore]. When the size is known, the upstream is opened directly past the
 * header. When it is unknown and the requested position is not zero or the length is
 * bounded, a separate source probes the stream from the start first. Otherwise the
 * upstream is probed in place and the probed bytes after the header are served before
 * reading on.
 */
internal class CachingDataSource(
    private val factory: DataSource.Factory,
    private val cacheLookup: (String) -> Int?,
    private val cacheStore: (String, Int) -> Unit,
) : DataSource {
    private var upstream: DataSource = factory.createDataSource()
    /**
     * Kept so that each replacement or temporary source gets the same listeners.
     */
    private val transferListeners = mutableListOf<TransferListener>()
    /**
     * Probed bytes after the header, served before any upstream read; readPosition indexes into
     * them.
     */
    private var cachedBytes = ByteArray(0); private var readPosition = 0
    private var opened = false

    companion object {
        /**
         * Upper bound on bytes buffered while probing, 262144 in total.
         */
        const val PROBE_BYTES = 256 * 1024
        private const val PROBE_BUFFER_BYTES = 8 * 1024

        /** Reads from [source] until the sniffer needs no more data, the input ends or [PROBE_BYTES] are read. */
        private fun probe(source: DataSource): Probe {
            val out = ByteArrayOutputStream(PROBE_BUFFER_BYTES)
            val buf = ByteArray(PROBE_BUFFER_BYTES)
            var reachedEnd = false
            // Each read asks for at most 8 KiB, and the last one only for what is left up to the
            // limit.
            while (out.size() < PROBE_BYTES) {
                val n = source.read(buf, 0, minOf(PROBE_BUFFER_BYTES, PROBE_BYTES - out.size()))
                if (n == C.RESULT_END_OF_INPUT) {
                    reachedEnd = true
                    break
                }
                // Zero-byte reads are retried rather than treated as the end.
                if (n <= 0) continue
                out.write(buf, 0, n)

                // The sniffer always sees every byte read so far. The end has not been seen at
                // this point, so reachedEnd is false.
                val snapshot = out.toByteArray()
                if (Sniffer.sniff(snapshot, reachedEnd = false, reachedProbeLimit = snapshot.size >= PROBE_BYTES) !is SniffNeedMore) {
                    break
                }
            }
            return Probe(bytes = out.toByteArray(), reachedEnd = reachedEnd, reachedProbeLimit = out.size() >= PROBE_BYTES)
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
        upstream.addTransferListener(transferListener)
    }

    /**
     * A no-op when not open, so repeated or early calls do not touch upstream.
     */
    override fun close() {
        if (!opened) return
        opened = false; cachedBytes = ByteArray(0); readPosition = 0
        upstream.close()
    }

    private fun reopenUpstream() {
        // Close failures are ignored so a fresh instance can always replace upstream.
        runCatching { upstream.close() }
        upstream = factory.createDataSource(); transferListeners.forEach { upstream.addTransferListener(it) }
    }

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun getUri(): Uri? = upstream.uri

    override fun open(dataSpec: DataSpec): Long {
        // Throws IllegalStateException if open is called twice without close.
        check(!opened) { "DataSource is already open" }
        cachedBytes = ByteArray(0); readPosition = 0
        val cacheKey = dataSpec.uri.toString()

        var cachedHeaderBytes = cacheLookup(cacheKey)
        // The upstream cannot be probed here because it must start past position zero, or its
        // bounded length would count the header, so a separate source reads the stream from
        // byte zero.
        if (cachedHeaderBytes == null && (dataSpec.position > 0L || dataSpec.length != C.LENGTH_UNSET.toLong())) {
            val temp = factory.createDataSource(); transferListeners.forEach { temp.addTransferListener(it) }
            val probeSpec = dataSpec.buildUpon().setPosition(0L).setLength(C.LENGTH_UNSET.toLong()).build()

            // A missing header is stored as 0, so later opens of this URI skip probing. The
            // temporary source is closed whether the probe succeeds or fails.
            cachedHeaderBytes = runCatching { temp.open(probeSpec); probe(temp) }
                .mapCatching { probe -> (Sniffer.sniff(probe.bytes, probe.reachedEnd, probe.reachedProbeLimit) as? SniffFound)?.headerSize ?: 0 }
                .getOrElse { error -> temp.close(); throw error }
                .also { temp.close(); cacheStore(cacheKey, it) }
        }

        if (cachedHeaderBytes != null) {
            opened = true
            // Throws ArithmeticException if position plus header size overflows a Long.
            val offset = Math.addExact(dataSpec.position, cachedHeaderBytes.toLong())

            return runCatching { upstream.open(dataSpec.buildUpon().setPosition(offset).build()) }
                .onFailure {
                    // A failed open leaves this source closed and replaces upstream, so the next
                    // open starts clean.
                    opened = false
                    reopenUpstream()

                }.getOrThrow()
        }

        val len = runCatching { upstream.open(dataSpec) }
            .onFailure {
                reopenUpstream()

            }.getOrThrow()
        opened = true

        // Probing consumes bytes from upstream, so the bytes after the header are kept and served
        // first by read.
        val cached = runCatching { probe(upstream) }.mapCatching { probe ->
            val b = probe.bytes; val found = (Sniffer.sniff(b, probe.reachedEnd, probe.reachedProbeLimit) as? SniffFound)?.headerSize ?: 0
            cacheStore(cacheKey, found)

            found to (if (found > 0) b.copyOfRange(found, b.size) else b)
        }.getOrElse { error -> close(); throw error }

        cachedBytes = cached.second
        // The header is excluded from the length. For example, 1000 bytes with a 100-byte header
        // gives 900. The result is never below 0, and an unset length stays unset.
        return if (len == C.LENGTH_UNSET.toLong()) len else (len - cached.first).coerceAtLeast(0L)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length read returns 0 without touching either source.
        if (length == 0) return 0
        if (readPosition < cachedBytes.size) {
            val toCopy = minOf(length, cachedBytes.size - readPosition); cachedBytes.copyInto(buffer, offset, readPosition, readPosition + toCopy)
            // The buffer is released once it is drained, so later reads go straight to upstream.
            readPosition += toCopy; if (readPosition == cachedBytes.size) { cachedBytes = ByteArray(0); readPosition = 0 }
            return toCopy
        }
        return upstream.read(buffer, offset, length)
    }
}
