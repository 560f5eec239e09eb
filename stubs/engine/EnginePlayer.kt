// Stand-in for Media3's ExoPlayerImpl internals (outside code, not served) that renderer and surface events reach.
package engine

import analytics.AnalyticsCollector
import android.view.Surface
import common.VideoDimensions
import java.util.concurrent.CopyOnWriteArrayList

class EnginePlayer {
    @JvmField val analytics = AnalyticsCollector()
    @JvmField val audioTrackListeners = CopyOnWriteArrayList<(Any?) -> Unit>()
    @JvmField val audioTrackEndListeners = CopyOnWriteArrayList<(Any?) -> Unit>()
    @JvmField var videoSize: VideoDimensions? = null
    @JvmField val listeners = Listeners()
    @JvmField var videoSurface: Surface? = null

    fun setVideoSurface(surface: Surface?) {
        // Only stores the surface; ExoPlayer also hands it to its video renderers.
        videoSurface = surface
    }

    /** ListenerSet: hands each event and its flag to every listener. */
    class Listeners : CopyOnWriteArrayList<(Int, Any) -> Unit>() {
        fun send(flag: Int, event: Any) = forEach { it(flag, event) }
    }
}
