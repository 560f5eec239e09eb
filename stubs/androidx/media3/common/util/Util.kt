// Stand-in for Media3's Util (outside code, not served): the static helpers the app calls.
package androidx.media3.common.util

import androidx.media3.common.C

object Util {
    /** Inflates what is left of [input] into [output] (its data and limit); false unless it is whole zlib data. */
    fun maybeInflate(input: ParsableByteArray, output: ParsableByteArray, inflater: java.util.zip.Inflater): Boolean {
        if (input.bytesLeft() <= 0) return false
        if (output.data.size < input.bytesLeft()) output.data = ByteArray(2 * input.bytesLeft())
        inflater.setInput(input.data, input.position, input.bytesLeft())
        try {
            var size = 0
            while (true) {
                size += inflater.inflate(output.data, size, output.data.size - size)
                if (inflater.finished()) {
                    output.limit = size
                    return true
                }
                if (inflater.needsDictionary() || inflater.needsInput()) return false
                if (size == output.data.size) output.data = output.data.copyOf(size * 2)
            }
        } catch (e: java.util.zip.DataFormatException) {
            return false
        } finally {
            inflater.reset()
        }
    }

    /** Milliseconds to microseconds; an unset time (C.TIME_UNSET) or Long.MIN_VALUE stays as it is. */
    fun msToUs(timeMs: Long): Long = if (timeMs == C.TIME_UNSET || timeMs == Long.MIN_VALUE) timeMs else timeMs * 1000L

    /** Constrains [value] to [min]..[max]. */
    fun constrainValue(value: Int, min: Int, max: Int): Int = maxOf(min, minOf(value, max))
}
