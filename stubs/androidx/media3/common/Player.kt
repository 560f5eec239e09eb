// Stand-in for Media3's Player types that the app names (outside code, not served): its Listener, with every callback
// doing nothing unless overridden (callbacks whose use shows no meaning keep their short names), and the types only
// named in the Listener's signatures.
package androidx.media3.common

import androidx.media3.common.text.CueGroup
import u.a1_2
import u.e1_2
import u.f0_2

interface Player {
    interface Listener {
        fun a(format: e1_2?) {}
        fun b(state: Int) {}
        fun c(info: f0_2?) {}
        fun d(state: Int) {}
        fun e(metadata: MediaMetadata?) {}
        fun onEvents(events: Events?) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onTracksChanged(tracks: Tracks?) {}
        fun j(state: Int) {}
        fun onIsLoadingChanged(isLoading: Boolean) {}
        fun onRenderedFirstFrame() {}
        fun m(enabled: Boolean) {}
        fun onCues(cues: List<*>?) {}
        fun o(reason: Int, flag: Boolean) {}
        fun onSurfaceSizeChanged(width: Int, height: Int) {}
        fun x(flag: Boolean) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        fun onPlayerErrorChanged(error: PlaybackException?) {}
        fun onPositionDiscontinuity(reason: Int, oldPosition: PositionInfo?, newPosition: PositionInfo?) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onCues(cueGroup: CueGroup?) {}
        fun s(state: Int) {}
        fun p(reason: Int, flag: Boolean) {}
        fun onAvailableCommandsChanged(availableCommands: Commands?) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun q(host: a1_2?) {}
        /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
        fun onPlaybackStateChanged(state: Int) {}
    }

    class Events

    class Commands

    class PositionInfo
}
