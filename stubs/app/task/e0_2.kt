// Stand-in for Media3's MediaSourceHolderSnapshot (shortened name app.task.e0_2; outside code, not served): a source's uid
// `b` and its latest timeline.
package app.task

import l0.a_2

class e0_2(val b: Any, val a: a_2) {
    var timeline: Timeline = a.timeline
}
