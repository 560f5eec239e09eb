/*
 * Runs one of four deferred jobs picked by kind: rebuilding a playback session's queue, releasing
 * an audio track and winding down a shared executor, adding a surface to a new sync group, or
 * reporting a cast protocol error in the UI. Each branch casts target, arg1 and arg2 to its own
 * types, so the caller must pair kind with matching arguments; any kind other than 0, 1 or 2 takes
 * the error branch.
 */
package app.task

import android.util.Log
import app.audio.ReleaseListener
import app.check.StateChecks
import app.engine.PlayerContext
import app.graphics.FrameCallback
import app.media.MediaItem
import app.platform.ExecutorRegistry
import app.platform.SurfaceFrameRegistry
import app.session.PlaybackSession
import app.wrapper.MediaSource
import app.wrapper.SourceWrapper
import com.aimovie.tv.MainActivity

/** Runs one of several deferred tasks; [kind] selects which one and how the arguments are read. */
class DispatchRunnable(val target: Any?, val arg1: Any?, val arg2: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Refreshes the session's queue from the freshly built item list.
                val target = target as PlaybackHost
                val src = arg1 as MediaSource
                val start = arg2 as MediaItem?
                val component = target.playerComponent
                val mediaItems = src.collectItems()
                val session = component.session
                val runtime: PlayerContext = component.playerContext!!
                session.queue = SourceWrapper.wrap(mediaItems)
                // The queue is always replaced, but first and start change only when the list has
                // items. Start must be non-null in that case because it is force-unwrapped.
                if (mediaItems.isNotEmpty()) {
                    session.first = mediaItems[0] as MediaItem
                    session.start = start!!
                }
                // An existing current item is kept; one is resolved from the new queue only when
                // none is set.
                if (session.current == null) {
                    session.current = PlaybackSession.resolveCurrent(runtime, session.queue, session.first, session.trackSelector)
                }
                // Runs last so the session sees engine state after queue and current are settled;
                // the context must also be a PlayerEngine.
                session.update((runtime as PlayerEngine).currentState())
            }
            1 -> {
                // Releases the audio track, notifies the listener and shuts the shared executor down when idle.
                val target = target as android.media.AudioTrack
                val release = arg1 as android.os.Handler
                val done = arg2 as ReleaseListener?
                try {
                    target.flush(); target.release()
                } finally {
                    // A handler whose looper thread has died would never deliver, so the
                    // notification is skipped.
                    if (release.looper.thread.isAlive) {
                        release.post(CallbackTask(5, done))
                    }
                    // In finally so the count drops even if flush or release throws; only the
                    // caller taking it from 1 to 0 shuts the executor down and clears it.
                    synchronized(ExecutorRegistry.lock) {
                        ExecutorRegistry.pendingCount--
                        if (ExecutorRegistry.pendingCount == 0) {
                            ExecutorRegistry.releaseExecutor!!.shutdown()
                            ExecutorRegistry.releaseExecutor = null
                        }
                    }
                }
            }
            2 -> {
                // Syncs the next frame of the surface's root with a new sync group.
                val target = target as SurfaceHolderState
                val holder = arg1 as android.view.SurfaceView
                val callback = arg2 as CallbackTask
                // Without a root surface control the task ends before creating a group or running
                // the callback.
                val surfaceControl = holder.rootSurfaceControl ?: return
                val syncGroup = app.task.SurfaceSyncFactory.newSyncGroup()
                target.syncGroup = syncGroup
                StateChecks.checkState(syncGroup.add(surfaceControl, FrameCallback()))
                // The callback runs only after the surface has joined the group.
                callback.run()
                SurfaceFrameRegistry.applyOnDraw(surfaceControl, SyncGroupConfig.create())
            }
            else -> {
                val target = target as MainActivity
                val label = arg1 as String
                val raw = arg2 as String
                val controller = target.playbackController
                // While a playlist exists the error is only logged and posted as status, leaving
                // the overlay and chrome untouched.
                if (controller.hasPlaylist()) {
                    Log.w("BaipiaozheTV", "cast protocol error while playing: $label raw=$raw")
                    target.postStatus("protocol_error:$label")
                } else {
                    val pairing = target.pairingOverlay
                    if (pairing.visibility == android.view.View.VISIBLE) {
                        // Case-insensitive substring match: a label containing "sockettimeout"
                        // counts as offline; anything else gets the generic error text.
                        val offline = label.contains("UnknownHost", ignoreCase = true) ||
                                label.contains("ConnectException", ignoreCase = true) ||
                                label.contains("SocketTimeout", ignoreCase = true) ||
                                label.contains("websocket_failure", ignoreCase = true)
                        pairing.show(
                            if (offline) "无网络或服务不可达" else "连接异常",
                            app.picker.ErrorLevel.Error
                        )
                        pairing.detailView.text = if (offline) "请检查网络，TV 会自动重试连接" else "服务异常，正在自动重试连接"
                        pairing.detailView.visibility = android.view.View.VISIBLE
                    }
                    // Runs whenever no playlist exists, even if the overlay is hidden.
                    target.chrome.bind(target.playbackController.buildState("protocol_error:$label"), true)
                }
            }
        }
    }
}
