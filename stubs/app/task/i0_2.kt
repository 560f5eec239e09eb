// Stand-in for Media3's ExoPlayer (shortened name app.task.i0_2; outside code, not served). A plain player: it keeps
// play/pause, state, speed and a position that moves with the clock while playing, and tells its listeners (u.m0_2).
// Loading opens the media through the app's data-source chain on a loading thread; each result comes back to the main
// looper as TaskRunnable(player, 0, update), which applies it through Z once every operation is acknowledged.
package app.task

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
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
import u.j0_2
import u.m0_2

class i0_2(builder: b0.p_2) : PlayerContext {
    /** ListenerSet: `a` adds a listener. */
    val m = Listeners()
    /** The loading side (ExoPlayerImplInternal). */
    val l_2 = Internal()
    /** Current cues. */
    var d0 = w.c_2(ImmutableList.of<Any>())
    /** Operations sent to the loading side and not yet acknowledged. */
    var I = 0
    /** One snapshot per source, in playlist order. */
    val p = ArrayList<e0_2>()
    /** useLazyPreparation */
    val q = true
    var P = r0_2(Random())
    /** shuffleModeEnabled */
    val H = false
    var n0 = PlayerStateSnapshot(q1_2(emptyList(), P), PlayerStateSnapshot.PeriodId.EMPTY, STATE_IDLE, null, 0L, 0L)
    var pendingDiscontinuity = false
    var pendingDiscontinuityReason = 0
    var maskingWindowIndex = -1
    var maskingWindowPositionMs = 0L
    val period = Timeline.Period()

    private val mainHandler = Handler(Looper.getMainLooper())
    private var playWhenReady = false
    private var parameters = j0_2(1f, 1f)
    private var positionMs = 0L
    private var positionSinceMs = SystemClock.elapsedRealtime()

    /** verifyApplicationThread */
    fun b0() {
        if (Looper.myLooper() != Looper.getMainLooper()) Log.w(TAG, "Player is accessed on the wrong thread")
    }

    /** stopInternal: the player goes idle with [error]; a later prepare loads again. */
    fun W(error: u.i0_2?) {
        Z(n0.copy(e = STATE_IDLE, f = error), 0, false, 0, 0L, -1, false)
    }

    fun D(): j0_2 = parameters

    fun S(parameters: j0_2) {
        if (parameters == this.parameters) return
        rebase()
        this.parameters = parameters
        m.send { it.C(parameters) }
        scheduleEnd()
    }

    /** setPlayWhenReady */
    fun Y(reason: Int, playWhenReady: Boolean) {
        if (playWhenReady == this.playWhenReady) return
        val wasPlaying = g()
        rebase()
        this.playWhenReady = playWhenReady
        if (wasPlaying != g()) m.send { it.G(g()) }
        scheduleEnd()
    }

    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    fun E(): Int = n0.e

    /** isPlaying */
    fun g(): Boolean = playWhenReady && n0.e == STATE_READY

    /** Current position (ms): it moves with the clock, times the speed, while playing, and stops at the duration. */
    fun w(): Long {
        val moved = if (g()) ((SystemClock.elapsedRealtime() - positionSinceMs) * parameters.a).toLong() else 0L
        val duration = B()
        return if (duration == TIME_UNSET) positionMs + moved else minOf(positionMs + moved, duration)
    }

    /** Duration (ms), or unset while unknown. */
    fun B(): Long = if (n0.a.durationUs == TIME_UNSET) TIME_UNSET else n0.a.durationUs / 1000

    /** Buffered position (ms): once ready the whole media counts as loaded. */
    fun p(): Long = if (n0.e == STATE_READY && B() != TIME_UNSET) B() else w()

    /** isCommandAvailable: this player offers every command. */
    fun c(command: Int): Boolean = true

    /** seekTo (ms); a seek back from the end makes an ended player ready again. */
    fun i(command: Int, positionMs: Long) {
        this.positionMs = maxOf(0L, positionMs)
        positionSinceMs = SystemClock.elapsedRealtime()
        if (n0.e == STATE_ENDED && !n0.a.p() && (B() == TIME_UNSET || this.positionMs < B())) {
            Z(n0.copy(e = STATE_READY), 0, false, 0, 0L, -1, false)
        }
        scheduleEnd()
    }

    /** prepare: an idle player buffers and the loading side loads its sources. */
    fun N() {
        if (n0.e != STATE_IDLE) return
        I++
        Z(n0.copy(e = if (n0.a.p()) STATE_ENDED else STATE_BUFFERING, f = null), 0, false, 0, 0L, -1, false)
        l_2.m.b(MSG_PREPARE, null).b()
    }

    /** The window shown for [info]. */
    fun A(info: PlayerStateSnapshot): Int = if (info.a.p()) maskingWindowIndex else 0

    /** Masks the window and position (ms) about to be played; returns the position in µs. */
    fun L(timeline: Timeline, windowIndex: Int, positionMs: Long): Long {
        maskingWindowIndex = windowIndex
        maskingWindowPositionMs = if (positionMs == TIME_UNSET) 0L else positionMs
        this.positionMs = maskingWindowPositionMs
        positionSinceMs = SystemClock.elapsedRealtime()
        return Util.msToUs(maskingWindowPositionMs)
    }

    /** [info] moved onto [timeline] at [positionUs]. */
    fun K(info: PlayerStateSnapshot, timeline: Timeline, positionUs: Long): PlayerStateSnapshot =
        info.copy(
            a = timeline,
            b = (timeline as? q1_2)?.holders?.firstOrNull()?.let { PlayerStateSnapshot.PeriodId(it.b) } ?: PlayerStateSnapshot.PeriodId.EMPTY,
            positionUs = positionUs, requestedPositionUs = positionUs
        )

    /** Position of [info] in µs. */
    fun x(info: PlayerStateSnapshot): Long = info.positionUs

    fun currentState(): PlayerStateSnapshot = n0

    /** updatePlaybackInfo: applies [info] and tells the listeners what changed (error, then state, then is-playing). */
    fun Z(
        info: PlayerStateSnapshot, timelineChangeReason: Int, positionDiscontinuity: Boolean, discontinuityReason: Int,
        discontinuityPositionUs: Long, oldWindowIndex: Int, repeatCurrentItem: Boolean
    ) {
        val old = n0
        val wasPlaying = g()
        rebase()
        n0 = info
        val error = info.f
        if (error != null && error !== old.f) m.send { it.h(error) }
        if (info.e != old.e) m.send { it.t(info.e) }
        if (wasPlaying != g()) m.send { it.G(g()) }
        scheduleEnd()
    }

    private fun rebase() {
        positionMs = w()
        positionSinceMs = SystemClock.elapsedRealtime()
    }

    /** While playing media of a known duration, the player ends when the position reaches it. */
    private fun scheduleEnd() {
        mainHandler.removeCallbacksAndMessages(null)
        if (!g() || B() == TIME_UNSET) return
        val delayMs = ((B() - w()) / parameters.a).toLong().coerceAtLeast(0L)
        mainHandler.postDelayed({ Z(n0.copy(e = STATE_ENDED), 0, false, 0, 0L, -1, false) }, delayMs)
    }

    class Listeners {
        private val listeners = CopyOnWriteArrayList<m0_2>()

        fun a(listener: m0_2) {
            listeners.add(listener)
        }

        fun send(event: (m0_2) -> Unit) = listeners.forEach(event)
    }

    /** Handles the player's messages on its own thread: 17 sets the sources, prepare loads them. */
    inner class Internal : Handler.Callback {
        private val handler = Handler(HandlerThread("ExoPlayer:Playback").apply { isDaemon = true; start() }.looper, this)
        private val appHandler = Handler(Looper.getMainLooper())
        /** HandlerWrapper: `b(what, obj)` makes a message whose `b()` sends it. */
        val m = HandlerWrapper()
        private var holders: List<j1_2> = emptyList()
        private var shuffleOrder = r0_2(Random())
        private var prepared = false
        private var state = STATE_IDLE
        private var error: u.i0_2? = null

        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == MSG_SET_MEDIA_SOURCES) {
                val update = msg.obj as n0_2
                holders = update.a
                shuffleOrder = update.b
                if (prepared) load()
            } else {
                prepared = true
                load()
            }
            val snapshots = holders.map { e0_2(it.b, it.a) }
            val info = PlayerStateSnapshot(
                q1_2(snapshots, shuffleOrder), snapshots.firstOrNull()?.let { PlayerStateSnapshot.PeriodId(it.b) } ?: PlayerStateSnapshot.PeriodId.EMPTY,
                state, error, 0L, 0L
            )
            appHandler.post(TaskRunnable(this@i0_2, 0, PlayerStateUpdate(info, 1)))
            return true
        }

        /** Opens every source; a failure leaves the player idle with the error, to be prepared again. */
        private fun load() {
            error = null
            try {
                holders.forEach { it.a.prepareSource() }
                state = if (holders.isEmpty()) STATE_ENDED else STATE_READY
            } catch (e: Exception) {
                Log.w(TAG, "load failed: $e")
                error = e as? u.i0_2 ?: u.i0_2(e.toString(), e, errorCode(e))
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
            fun b(what: Int, obj: Any?): SendableMessage = SendableMessage(handler.obtainMessage(what, obj))
        }
    }

    class SendableMessage(private val message: Message) {
        fun b() = message.sendToTarget()
    }

    companion object {
        private const val TAG = "ExoPlayerImpl"
        private const val TIME_UNSET = -9223372036854775807L
        private const val STATE_IDLE = 1
        private const val STATE_BUFFERING = 2
        private const val STATE_READY = 3
        private const val STATE_ENDED = 4
        private const val MSG_PREPARE = 0
        private const val MSG_SET_MEDIA_SOURCES = 17

        /** [info] with the playback state [state]. */
        fun J(info: PlayerStateSnapshot, state: Int): PlayerStateSnapshot = info.copy(e = state)
    }
}
