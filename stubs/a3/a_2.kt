// Stand-in for Media3's SubtitleParser default methods (outside code, not served).
package a3

object a_2 {
    /** parseToLegacySubtitle: collects every cue [parser] emits for data[0, length). */
    @JvmStatic
    fun a(parser: q1.i_2, data: ByteArray, length: Int): q1.d_2 {
        val cues = ArrayList<q1.a_2>()
        parser.r(data, 0, length) { cues.add(it) }
        return q1.d_2(cues)
    }
}
