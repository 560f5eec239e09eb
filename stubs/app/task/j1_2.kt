// Stand-in for Media3's MediaSourceList.MediaSourceHolder (shortened name app.task.j1_2; outside code, not served): source
// `a` and a new uid `b`.
package app.task

import l0.a_2

class j1_2(val a: a_2, val c: Boolean) {
    val b = Any()
}
