// Stand-in for Media3's legacy Subtitle (outside code, not served): the cues a parser emitted for one sample.
package q1

class d_2(@JvmField val cues: List<a_2>)
