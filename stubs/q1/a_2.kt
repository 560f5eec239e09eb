// Stand-in for Media3's CuesWithTiming (outside code, not served).
package q1

class a_2(@JvmField val startTimeUs: Long, @JvmField val durationUs: Long, @JvmField val cues: List<w.b_2>)
