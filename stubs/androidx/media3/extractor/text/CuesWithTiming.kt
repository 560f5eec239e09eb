// Stand-in for Media3's CuesWithTiming (outside code, not served).
package androidx.media3.extractor.text

class CuesWithTiming(@JvmField val startTimeUs: Long, @JvmField val durationUs: Long, @JvmField val cues: List<androidx.media3.common.text.Cue>)
