// Stand-in for Media3's MediaSourceHolderSnapshot (outside code, not served): a source's uid and its latest timeline.
package androidx.media3.exoplayer

import app.task.Timeline
import l0.a_2

class MediaSourceHolderSnapshot(val uid: Any, val mediaSource: a_2) {
    var timeline: Timeline = mediaSource.timeline
}
