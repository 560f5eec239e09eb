// Stand-in for Media3's CueGroup (shortened name w.c_2; outside code, not served): the subtitle cues shown now.
package w

class c_2(val a: List<*>)
