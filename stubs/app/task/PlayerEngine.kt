// Stand-in for Media3's ExoPlayer (outside code, not served). A plain player: it keeps
// play/pause, state, speed and a position that moves with the clock while playing, and tells its listeners (Player.Listener).
// Loading opens the media through the app's data-source chain on a loading thread; each result comes back to the main
// looper as TaskRunnable(player, 0, update), which applies it through updateState once every operation is acknowledged.
package app.task

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.MediaSourceHolder
import androidx.media3.exoplayer.MediaSourceHolderSnapshot
import androidx.media3.exoplayer.MediaSourceListUpdateMessage
import androidx.media3.exoplayer.PlaylistTimeline
import androidx.media3.common.util.Util
import app.engine.PlayerContext
import com.google.common.collect.ImmutableList
import engine.PlayerStateUpdate
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import l0.r0_2

/**
 * Unlike ExoPlayer, nothing is decoded or rendered: while ready and playing, the position is the
 * elapsed clock time times the speed, and reaching the end is a timer posted on the main looper.
 */
class PlayerEngine(builder: b0.p_2) : PlayerContext {
    val listeners = Listeners()
    /** The loading side. */
    val internalPlayer = Internal()
    var currentCueGroup = CueGroup(ImmutableList.of<Any>())
    /** Operations sent to the loading side and not yet acknowledged. */
    var pendingOperationAcks = 0
    /** One snapshot per source, in playlist order. */
    val sourceHolders = ArrayList<MediaSourceHolderSnapshot>()
    val useLazyPreparation = true
    var shuffleOrder = r0_2(Random())
    val shuffleModeEnabled = false
    @JvmField var playbackState = PlayerStateSnapshot(PlaylistTimeline(emptyList(), shuffleOrder), PlayerStateSnapshot.PeriodId.EMPTY, STATE_IDLE, null, 0L, 0L)
    var pendingDiscontinuity = false
    var pendingDiscontinuityReason = 0
    var maskingWindowIndex = -1
    var maskingWindowPositionMs = 0L
    val period = Timeline.Period()

    private val mainHandler = Handler(Looper.getMainLooper())
    private var playWhenReady = false
    private var parameters = PlaybackParameters(1f, 1f)
    private var positionMs = 0L
    private var positionSinceMs = SystemClock.elapsedRealtime()

    fun verifyApplicationThread() {
        // Only logs a warning when called off the main looper, where ExoPlayer by default throws
        // IllegalStateException when called off its application looper.
        if (Looper.myLooper() != Looper.getMainLooper()) Log.w(TAG, "Player is accessed on the wrong thread")
    }

    /** The player goes idle with [error]; a later prepare loads again. */
    fun stopInternal(error: PlaybackException?) {
        updateState(playbackState.copy(playbackState = STATE_IDLE, playbackError = error), 0, false, 0, 0L, -1, false)
    }

    fun getPlaybackParameters(): PlaybackParameters = parameters

    fun setPlaybackParameters(parameters: PlaybackParameters) {
        if (parameters == this.parameters) return
        rebase()
        this.parameters = parameters
        listeners.send { it.onPlaybackParametersChanged(parameters) }
        scheduleEnd()
    }

    fun updatePlayWhenReady(reason: Int, playWhenReady: Boolean) {
        if (playWhenReady == this.playWhenReady) return
        val wasPlaying = isPlaying()
        rebase()
        this.playWhenReady = playWhenReady
        if (wasPlaying != isPlaying()) listeners.send { it.onIsPlayingChanged(isPlaying()) }
        scheduleEnd()
    }

    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    fun getPlaybackState(): Int = playbackState.playbackState

    fun isPlaying(): Boolean = playWhenReady && playbackState.playbackState == STATE_READY

    /** Current position (ms): it moves with the clock, times the speed, while playing, and stops at the duration. */
    fun getCurrentPosition(): Long {
        val moved = if (isPlaying()) ((SystemClock.elapsedRealtime() - positionSinceMs) * parameters.speed).toLong() else 0L
        val duration = getDuration()
        return if (duration == TIME_UNSET) positionMs + moved else minOf(positionMs + moved, duration)
    }

    /** Duration (ms), or unset while unknown. */
    fun getDuration(): Long = if (playbackState.timeline.durationUs == TIME_UNSET) TIME_UNSET else playbackState.timeline.durationUs / 1000

    /** Buffered position (ms): once ready the whole media counts as loaded. */
    fun getBufferedPosition(): Long = if (playbackState.playbackState == STATE_READY && getDuration() != TIME_UNSET) getDuration() else getCurrentPosition()

    /** This player offers every command. */
    fun isCommandAvailable(command: Int): Boolean = true

    /** Seeks to [positionMs]; a seek back from the end makes an ended player ready again. */
    fun seekTo(command: Int, positionMs: Long) {
        this.positionMs = maxOf(0L, positionMs)
        positionSinceMs = SystemClock.elapsedRealtime()
        if (playbackState.playbackState == STATE_ENDED && !playbackState.timeline.isEmpty() && (getDuration() == TIME_UNSET || this.positionMs < getDuration())) {
            // Goes straight from ended to ready, where ExoPlayer masks the state as buffering
            // after a seek from ready or from a non-empty ended state; here a seek never passes
            // through buffering, and the command argument is ignored.
            updateState(playbackState.copy(playbackState = STATE_READY), 0, false, 0, 0L, -1, false)
        }
        scheduleEnd()
    }

    /** An idle player buffers and the loading side loads its sources. */
    fun prepare() {
        if (playbackState.playbackState != STATE_IDLE) return
        pendingOperationAcks++
        updateState(playbackState.copy(playbackState = if (playbackState.timeline.isEmpty()) STATE_ENDED else STATE_BUFFERING, playbackError = null), 0, false, 0, 0L, -1, false)
        internalPlayer.handler.obtainMessage(MSG_PREPARE, null).sendToTarget()
    }

    /** The window shown for [info]. */
    fun currentWindowIndex(info: PlayerStateSnapshot = playbackState): Int = if (info.timeline.isEmpty()) maskingWindowIndex else 0

    /** Masks the window and position (ms) about to be played; returns the position in µs. */
    fun maskWindowPositionMsOrGetPeriodPositionUs(timeline: Timeline, windowIndex: Int, positionMs: Long): Long {
        maskingWindowIndex = windowIndex
        maskingWindowPositionMs = if (positionMs == TIME_UNSET) 0L else positionMs
        this.positionMs = maskingWindowPositionMs
        positionSinceMs = SystemClock.elapsedRealtime()
        return Util.msToUs(maskingWindowPositionMs)
    }

    /** [info] moved onto [timeline] at [positionUs]. */
    fun maskTimelineAndPosition(info: PlayerStateSnapshot, timeline: Timeline, positionUs: Long): PlayerStateSnapshot =
        info.copy(
            timeline = timeline,
            periodId = (timeline as? PlaylistTimeline)?.holders?.firstOrNull()?.let { PlayerStateSnapshot.PeriodId(it.uid) } ?: PlayerStateSnapshot.PeriodId.EMPTY,
            positionUs = positionUs, requestedPositionUs = positionUs
        )

    /** Position of [info] in µs. */
    fun getCurrentPositionUsInternal(info: PlayerStateSnapshot): Long = info.positionUs

    fun currentState(): PlayerStateSnapshot = playbackState

    /** Applies [info] and tells the listeners what changed (error, then state, then is-playing). */
    fun updateState(
        info: PlayerStateSnapshot, timelineChangeReason: Int, positionDiscontinuity: Boolean, discontinuityReason: Int,
        discontinuityPositionUs: Long, oldWindowIndex: Int, repeatCurrentItem: Boolean
    ) {
        // The reason, discontinuity, old-window and repeat arguments are ignored, so unlike
        // ExoPlayer no timeline, discontinuity or media-item-transition callbacks are sent; only
        // error, state and is-playing changes reach listeners.
        val old = playbackState
        val wasPlaying = isPlaying()
        rebase()
        playbackState = info
        val error = info.playbackError
        if (error != null && error !== old.playbackError) listeners.send { it.onPlayerError(error) }
        if (info.playbackState != old.playbackState) listeners.send { it.onPlaybackStateChanged(info.playbackState) }
        if (wasPlaying != isPlaying()) listeners.send { it.onIsPlayingChanged(isPlaying()) }
        scheduleEnd()
    }

    private fun rebase() {
        positionMs = getCurrentPosition()
        positionSinceMs = SystemClock.elapsedRealtime()
    }

    /** While playing media of a known duration, the player ends when the position reaches it. */
    private fun scheduleEnd() {
        mainHandler.removeCallbacksAndMessages(null)
        if (!isPlaying() || getDuration() == TIME_UNSET) return
        val delayMs = ((getDuration() - getCurrentPosition()) / parameters.speed).toLong().coerceAtLeast(0L)
        mainHandler.postDelayed({ updateState(playbackState.copy(playbackState = STATE_ENDED), 0, false, 0, 0L, -1, false) }, delayMs)
    }

    class Listeners {
        private val listeners = CopyOnWriteArrayList<Player.Listener>()

        fun add(listener: Player.Listener) {
            listeners.add(listener)
        }

        /**
         * Calls each listener at once; Media3's ListenerSet also gathers each iteration's events
         * into onEvents, which this stub never sends.
         */
        fun send(event: (Player.Listener) -> Unit) = listeners.forEach(event)
    }

    /** Handles the player's messages on its own thread: 17 sets the sources, prepare loads them. */
    inner class Internal : Handler.Callback {
        private val playbackHandler = Handler(HandlerThread("ExoPlayer:Playback").apply { isDaemon = true; start() }.looper, this)
        private val appHandler = Handler(Looper.getMainLooper())
        val handler = HandlerWrapper()
        private var holders: List<MediaSourceHolder> = emptyList()
        private var shuffleOrder = r0_2(Random())
        private var prepared = false
        private var state = STATE_IDLE
        private var error: PlaybackException? = null

        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == MSG_SET_MEDIA_SOURCES) {
                val update = msg.obj as MediaSourceListUpdateMessage
                holders = update.mediaSourceHolders
                shuffleOrder = update.shuffleOrder
                if (prepared) load()
            } else {
                prepared = true
                load()
            }
            val snapshots = holders.map { MediaSourceHolderSnapshot(it.uid, it.mediaSource) }
            val info = PlayerStateSnapshot(
                PlaylistTimeline(snapshots, shuffleOrder), snapshots.firstOrNull()?.let { PlayerStateSnapshot.PeriodId(it.uid) } ?: PlayerStateSnapshot.PeriodId.EMPTY,
                state, error, 0L, 0L
            )
            appHandler.post(TaskRunnable(this@PlayerEngine, 0, PlayerStateUpdate(info, 1)))
            return true
        }

        /** Opens every source; a failure leaves the player idle with the error, to be prepared again. */
        private fun load() {
            error = null
            try {
                // Only calls prepareSource on each source in turn, synchronously on this thread;
                // nothing is buffered or decoded, so ready follows as soon as every call returns.
                holders.forEach { it.mediaSource.prepareSource() }
                state = if (holders.isEmpty()) STATE_ENDED else STATE_READY
            } catch (e: Exception) {
                Log.w(TAG, "load failed: $e")
                error = e as? PlaybackException ?: PlaybackException(e.toString(), e, errorCode(e))
                state = STATE_IDLE
                prepared = false
            }
        }

        private fun errorCode(e: Exception): Int = when (e) {
            is SocketTimeoutException -> 2002
            is FileNotFoundException -> 2005
            is IOException -> 2000
            else -> 1000
        }

        inner class HandlerWrapper {
            fun obtainMessage(what: Int, obj: Any?): SendableMessage = SendableMessage(playbackHandler.obtainMessage(what, obj))
        }
    }

    class SendableMessage(private val message: Message) {
        fun sendToTarget() = message.sendToTarget()
    }

    companion object {
        private const val TAG = "ExoPlayerImpl"
        private const val TIME_UNSET = androidx.media3.common.C.TIME_UNSET
        private const val STATE_IDLE = 1
        private const val STATE_BUFFERING = 2
        private const val STATE_READY = 3
        private const val STATE_ENDED = 4
        private const val MSG_PREPARE = 0
        const val MSG_SET_MEDIA_SOURCES = 17

        /** [info] with the playback state [state]. */
        fun maskPlaybackState(info: PlayerStateSnapshot, state: Int): PlayerStateSnapshot = info.copy(playbackState = state)
    }
}
