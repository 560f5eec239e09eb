// Stand-in for a Media3 session host (outside code, not served): its player component, holding the session and the player.
package app.task

import app.engine.PlayerContext
import app.session.PlaybackSession

class PlaybackHost(val playerComponent: Component) {
    class Component(val session: PlaybackSession, val playerContext: PlayerContext?)
}
