// Stand-in for Media3's legacy Subtitle (outside code, not served): the cues a parser emitted for one sample.
package androidx.media3.extractor.text

/**
 * A plain list here; Media3's Subtitle is an interface queried by event time.
 */
class Subtitle(@JvmField val cues: List<CuesWithTiming>)
