// Stand-in for Media3's SubtitleParser (outside code, not served).
package androidx.media3.extractor.text

interface SubtitleParser {
    fun parseToLegacySubtitle(data: ByteArray, offset: Int, length: Int): Subtitle

    /** Emits the cues found in data[offset, offset + length) to [output]. */
    fun parse(data: ByteArray, offset: Int, length: Int, output: androidx.media3.common.util.Consumer<CuesWithTiming>)

    fun reset()

    companion object {
        /** The default parseToLegacySubtitle: collects every cue [parser] emits for data[0, length). */
        @JvmStatic
        fun parseToLegacySubtitle(parser: SubtitleParser, data: ByteArray, length: Int): Subtitle {
            val cues = ArrayList<CuesWithTiming>()
            parser.parse(data, 0, length) { cues.add(it) }
            return Subtitle(cues)
        }
    }
}
