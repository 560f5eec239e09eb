package media.cache

/** What [Sniffer.sniff] found; null stands for "no header". */
internal sealed interface SniffResult

/**
 * Finds an image header (PNG, JPEG, GIF, BMP or WebP) put in front of an MPEG-TS stream. The
 * stream starts at the first 0x47 sync byte that repeats every 188 bytes.
 */
internal object Sniffer {
    private const val TS_PACKET_BYTES = 188
    private const val TS_SYNC = 0x47.toByte()
    /** A sync byte counts as the stream start when the next packets start with one too. */
    private const val SYNC_CHECKS = 3
    private const val SIGNATURE_BYTES = 8
    private val IMAGE_SIGNATURES = listOf(
        byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
        byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()),
        "GIF8".toByteArray(), "BM".toByteArray(), "RIFF".toByteArray(),
    )

    /**
     * Returns [SniffFound] with the header size, [SniffNeedMore] while the bytes so far cannot
     * tell, or null when the bytes start with no image header or no stream follows it. Once
     * [reachedEnd] or [reachedProbeLimit] is set, no more bytes come, so it never asks for more.
     */
    fun sniff(bytes: ByteArray, reachedEnd: Boolean, reachedProbeLimit: Boolean): SniffResult? {
        val final = reachedEnd || reachedProbeLimit
        val image = IMAGE_SIGNATURES.firstOrNull { signature ->
            bytes.size >= signature.size && signature.indices.all { bytes[it] == signature[it] }
        } ?: return if (bytes.size < SIGNATURE_BYTES && !final) SniffNeedMore else null
        // The scan starts after the signature: PNG's own "G" is a 0x47.
        for (start in image.size until bytes.size) {
            if (bytes[start] != TS_SYNC) continue
            val syncs = (0 until SYNC_CHECKS).map { start + it * TS_PACKET_BYTES }
            if (syncs.last() >= bytes.size) {
                if (!final) return SniffNeedMore
                // At the end a shorter stream still counts when it is made of whole packets.
                if (!reachedEnd || (bytes.size - start) % TS_PACKET_BYTES != 0) continue
            }
            if (syncs.all { it >= bytes.size || bytes[it] == TS_SYNC }) return SniffFound(start)
        }
        return if (final) null else SniffNeedMore
    }
}
