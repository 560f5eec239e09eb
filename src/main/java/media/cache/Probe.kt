/*
 * Holds the bytes read from the start of a stream, and why reading stopped.
 */
package media.cache

internal data class Probe(
    val bytes: ByteArray,
    val reachedEnd: Boolean,
    val reachedProbeLimit: Boolean,
)
