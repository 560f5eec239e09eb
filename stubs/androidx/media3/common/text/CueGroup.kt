// Stand-in for Media3's CueGroup (outside code, not served): the subtitle cues shown now.
package androidx.media3.common.text

class CueGroup(val cues: List<*>)
