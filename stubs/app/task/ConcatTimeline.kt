// Stand-in for Media3's AbstractConcatenatedTimeline (outside code, not served): child timelines one after another.
package app.task

abstract class ConcatTimeline(val childTimelines: Array<Timeline>) : Timeline(
    if (childTimelines.any { it.durationUs == -9223372036854775807L }) -9223372036854775807L
    else childTimelines.sumOf { it.durationUs }
) {
    override fun isEmpty(): Boolean = childTimelines.isEmpty()
}
