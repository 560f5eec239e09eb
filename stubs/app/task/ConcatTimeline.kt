// Stand-in for Media3's AbstractConcatenatedTimeline (outside code, not served): child timelines one after another.
package app.task

import androidx.media3.common.C

abstract class ConcatTimeline(val childTimelines: Array<Timeline>) : Timeline(
    if (childTimelines.any { it.durationUs == C.TIME_UNSET }) C.TIME_UNSET
    else childTimelines.sumOf { it.durationUs }
) {
    override fun isEmpty(): Boolean = childTimelines.isEmpty()
}
