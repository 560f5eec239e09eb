// Stand-in for Media3's SeekMap.Unseekable (outside code, not served).
package extractor

class UnseekableIndex(private val durationUs: Long) : SeekIndex {
    override fun durationUs() = durationUs
}
