// Stand-in for Media3's SubtitleParser (outside code, not served).
package q1

interface i_2 {
    /** parseToLegacySubtitle */
    fun l(data: ByteArray, offset: Int, length: Int): d_2

    /** parse: emits the cues found in data[offset, offset + length) to [output]. */
    fun r(data: ByteArray, offset: Int, length: Int, output: x.f_2<a_2>)

    fun reset()
}
