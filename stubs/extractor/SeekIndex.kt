// Stand-in for Media3's SeekMap (outside code, not served).
package extractor

interface SeekIndex {
    /**
     * Media3's SeekMap also has isSeekable and getSeekPoints.
     */
    fun durationUs(): Long
}
