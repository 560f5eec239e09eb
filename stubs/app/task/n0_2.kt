// Stand-in for Media3's MediaSourceListUpdateMessage (shortened name app.task.n0_2; outside code, not served): the new
// source holders `a`, shuffle order `b`, start window `c` and start position `d` (µs).
package app.task

import l0.r0_2

class n0_2(val a: List<j1_2>, val b: r0_2, val c: Int, val d: Long)
