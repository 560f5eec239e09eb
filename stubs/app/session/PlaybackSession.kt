// Stand-in for a Media3 session's player state holder (outside code, not served): its queue, first, start and current
// items and the last player state it was given.
package app.session

import app.engine.PlayerContext
import app.media.MediaItem
import app.task.PlayerStateSnapshot
import app.wrapper.SourceWrapper

class PlaybackSession {
    var queue = SourceWrapper.wrap(emptyList())
    var first: MediaItem? = null
    var start: MediaItem? = null
    var current: MediaItem? = null
    var trackSelector: Any? = null
    var state: PlayerStateSnapshot? = null

    fun update(state: PlayerStateSnapshot) {
        this.state = state
    }

    companion object {
        /** The item to play now: the first item when the queue holds it, else the queue's first entry. */
        fun resolveCurrent(runtime: PlayerContext, queue: SourceWrapper, first: MediaItem?, trackSelector: Any?): MediaItem? =
            first?.takeIf { it in queue.items } ?: queue.items.firstOrNull() as MediaItem?
    }
}
