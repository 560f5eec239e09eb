/*
 * Runs one deferred piece of work chosen by the integer what, with its two operands held untyped
 * in arg1 and arg2 and cast back inside the matching branch. Callers build an instance and hand it
 * to a handler, executor or UI thread, and some branches create further instances themselves:
 * branch 8 re-posts its result as branch 9, and branch 17 schedules branch 20 toasts through the
 * secondary constructor. The branches cover player state acknowledgement, media metrics reporting,
 * audio routing, playlist and progressive loading, surface swaps, network type detection and the
 * cast receiver protocol in handleCastCommand. The cast branches read and rewrite state shared on
 * MainActivity and its command factory, such as the pending-request maps and the current load, so
 * the order in which these tasks run decides what a later message finds there.
 */
package app.task

import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.Surface
import android.view.View
import androidx.media3.ui.PlayerView
import com.aimovie.tv.MainActivity
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.NoWhenBranchMatchedException as UnmatchedBranchException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import analytics.IndexedEvent
import analytics.MetricsReporter
import app.cast.CastCommand
import app.cast.CastIntent
import app.cast.CastLoadCommand
import app.cast.CommandResult
import app.cast.EpisodePage
import app.cast.KeepAlive
import app.cast.Kind
import app.cast.NoOp
import app.cast.NotHandled
import app.cast.PairedLocked
import app.cast.PairingCreated
import app.cast.PendingEpisodePageRequest
import app.cast.PendingPlaybackRequest
import app.cast.PlayerCommand
import app.cast.PlayerSnapshot
import app.cast.ProtocolError
import app.cast.ReceiverPaired
import app.cast.Reject
import app.cast.UnknownMessage
import app.device.DeviceStore
import app.picker.ErrorLevel
import app.picker.PanelMode
import app.picker.ToastLevel
import app.picker.ToastView
import app.playback.PlaybackManager
import app.playback2.PairedOverlayState
import app.playback2.PlaybackRefreshTask
import app.player.PlayerController
import app.receiver.ConnectionState
import app.receiver.ReceiverConnection
import audio.AudioCaps
import audio.AudioOutput
import audio.BroadcastHandler
import audio.OutputSink
import audio.RendererEvents
import checks.StaticUtils
import common.VideoDimensions
import engine.EventPayload
import engine.PlayerStateUpdate
import extractor.SeekIndex
import extractor.UnseekableIndex
import hls.HlsController
import hls.HlsPeriodCallback
import hls.PlaylistRequest
import playlist.PlaylistBundle
import playlist.PlaylistLoader
import relay.ListenerRelay
import render.FrameRenderer
import render.GuardedTask
import selection.VideoListenerHolder
import source.PeriodId
import source.ProgressivePeriod
import state.StateHolder
import support.AudioReadyCallback
import support.DisplayInfoCallback
import support.LooperHandler
import support.NetworkTypeMonitor
import support.StateMessage
import support.ValueConsumer
import surface.TextureSurfaceHost

/**
 * The pairing of what with argument types is not checked when an instance is built: a mismatched
 * combination fails with ClassCastException only when run() reaches the cast in its branch.
 */
class TaskRunnable : Runnable{

    /**
     * Values 0 to 28 have their own branches; any other value falls to the else branch, which
     * expects a BroadcastHandler and a Context.
     */
    val what: Int
    /**
     * Usually the object the branch acts on; arg2 usually carries the event, value or context for
     * it.
     */
    val arg1: Any?
    val arg2: Any?

    constructor(arg1: Any?, what: Int, arg2: Any?) {
        this.what = what
        this.arg1 = arg1
        this.arg2 = arg2
    }

    /**
     * Builds a branch-20 task, which shows message on the toast only if its flags still allow it
     * when the task runs.
     */
    constructor(arg1: ToastView, message: String) {
        this.what = 20
        this.arg1 = arg1
        this.arg2 = message
    }

    override fun run() {
        when (what) {
            0 ->{
                // Branch 0 applies a state update from the playback thread once every operation it
                // acknowledges has been counted off.
                val player = arg1 as PlayerEngine
                val update = arg2 as PlayerStateUpdate
                // Each update subtracts the acks it carries from the counter. Example: with 3
                // pending and an update carrying 2, one remains, so only the discontinuity flag
                // and reason below are recorded and the state is not applied yet.
                player.pendingOperationAcks -= update.operationAcks
                val remainingAcks = player.pendingOperationAcks
                // The flag stays set across updates that leave acks outstanding, so a
                // discontinuity reported by an earlier update is still honoured when the last one
                // arrives.
                if (update.hasPositionDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val newTimeline = (update.info as PlayerStateSnapshot).timeline
                    var mediaItemIndex = -1
                    // When the timeline goes from non-empty to empty, the masked window index and
                    // position are reset, so no stale masked position outlives the playlist.
                    if (!player.playbackState.timeline.isEmpty() && newTimeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        // A non-empty timeline must be a ConcatTimeline with exactly one child per
                        // source holder; checkState fails otherwise. Each holder then gets the
                        // child at its own index.
                        val list = Arrays.asList(*(newTimeline as ConcatTimeline).childTimelines)
                        StaticUtils.checkState(list.size == player.sourceHolders.size)
                        for (i in 0 until list.size) {
                            player.sourceHolders[i].timeline = list[i]
                        }
                    }
                    var positionDiscontinuity = true
                    // Sentinel value kept when no discontinuity position is computed.
                    var positionDiscontinuityPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        val info = update.info as PlayerStateSnapshot
                        val bothEmpty = info.timeline.isEmpty() && player.playbackState.timeline.isEmpty()
                        val samePeriod = info.periodId.equals(player.playbackState.periodId)
                        val samePosition = info.requestedPositionUs == player.playbackState.positionUs
                        // The discontinuity is dropped when both timelines are empty, or when the
                        // period is unchanged and the requested position equals the current one,
                        // since nothing visible moved.
                        if (bothEmpty || samePeriod && samePosition) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            mediaItemIndex = player.currentWindowIndex()
                            if (!newTimeline.isEmpty() && !info.periodId.isAd()) {
                                val period = player.period
                                newTimeline.fillPeriod(info.periodId.uid, period)
                                // Converts the period position into a window position. Example:
                                // requested 2,000,000 us in a period that starts 500,000 us into
                                // its window gives 2,500,000 us; ad periods and empty timelines
                                // keep the raw requested position.
                                positionDiscontinuityPositionUs = info.requestedPositionUs + period.positionInWindowUs
                            } else {
                                positionDiscontinuityPositionUs = info.requestedPositionUs
                            }
                        }
                    } else {
                        positionDiscontinuity = false
                    }
                    // Cleared before updateState so the next batch of updates starts without an
                    // inherited discontinuity.
                    player.pendingDiscontinuity = false
                    player.updateState(
                        update.info as PlayerStateSnapshot,
                        1,
                        positionDiscontinuity,
                        player.pendingDiscontinuityReason,
                        positionDiscontinuityPositionUs,
                        mediaItemIndex,
                        false
                    )
                }
            }
            1 ->{
                // Branches 1 to 5 each forward one media metrics event type to the reporter's
                // session unchanged.
                val reporter = arg1 as MetricsReporter
                val trackChangeEvent=arg2 as TrackChangeEvent
                reporter.session.reportTrackChangeEvent(trackChangeEvent)
            }
            2 ->{
                val reporter = arg1 as MetricsReporter
                val event = arg2 as NetworkEvent
                reporter.session.reportNetworkEvent(event)
            }
            3->{
                val reporter = arg1 as MetricsReporter
                val event = arg2 as PlaybackErrorEvent
                reporter.session.reportPlaybackErrorEvent(event)
            }
            4->{
                val reporter = arg1 as MetricsReporter
                val metric = arg2 as PlaybackMetrics
                reporter.session.reportPlaybackMetrics(metric)
            }
            5->{
                val reporter = arg1 as MetricsReporter
                val stateEvent = arg2 as PlaybackStateEvent

                reporter.session.reportPlaybackStateEvent(stateEvent)
            }
            6->{
                val events = arg1 as RendererEvents
                // The empty block only acquires and releases the stats monitor, so this branch
                // waits until any thread holding it leaves and then sees the writes made under it
                // before the event is sent.
                synchronized(arg2 as DecoderStats) {
                }
                val collector = events.listener.player.analytics
                // The event is stamped with the time for the period currently being read.
                collector.sendEvent(
                    collector.eventTimeFor(collector.periodTracker.readingPeriod as PeriodId),
                    1013,
                    IndexedEvent(1)
                )
            }
            7->{
                val events = arg1 as RendererEvents
                val config = arg2 as TrackConfig
                // Hands the track config to every audio track listener; branch 22 does the same
                // for the end listeners.
                ListenerRelay.dispatch(events.listener.player.audioTrackListeners, config)
            }
            8->{
                val manager = arg1 as PlaybackManager
                // Branch 8 reads the currently routed output; a null device does nothing, and
                // otherwise the work moves to the manager's handler as branch 9 so the capability
                // update runs on that handler's thread.
                val routedDevice: AudioDeviceInfo? = (arg2 as AudioRouting).routedDevice
                if (routedDevice != null) {
                    (manager.pendingRequests as Handler).post(TaskRunnable(manager, 9, routedDevice))
                }
            }
            9->{
                val manager = arg1 as PlaybackManager
                val device = arg2 as AudioDeviceInfo
                // Nothing happens without an output sink; with one, capabilities are recomputed
                // only when a receiver exists and the device differs from the one it last saw.
                if ((manager.cache as OutputSink?) != null) {
                    val receiver = ((manager.pendingEpisodes as DeviceStore).prefs as AudioOutput).capabilitiesReceiver
                    if (receiver != null && device != receiver.routedDevice) {
                        // The device is stored before resolving, so a repeated routing event for
                        // the same device is ignored.
                        receiver.routedDevice = device
                        val context = receiver.context
                        val attributes = receiver.attributes
                        val list = receiver.currentCapabilities()
                        // Registering with a null receiver does not subscribe; it returns the
                        // current sticky HDMI audio plug intent, which is resolved together with
                        // the attributes, the new device and the current capabilities.
                        receiver.onCapabilitiesChanged(
                            AudioCaps.resolve(
                                context,
                                context.registerReceiver(null, IntentFilter("android.media.action.HDMI_AUDIO_PLUG")),
                                attributes,
                                device,
                                list
                            )
                        )
                    }
                }
            }
            10->{
                val  player = arg1 as PlayerView
                val bitmap = arg2 as Bitmap
                // Branch 10 passes a decoded image to the player view.
                PlayerView.onImageAvailable(player,bitmap)

            }
            11 ->{
                val callback = arg1 as HlsPeriodCallback
                val request = arg2 as PlaylistRequest
                val holder = callback.holder
                val playlistUri = request.playlistUri
                // Branch 11 reloads only a playlist that already has a bundle in the tracker; a
                // URI with no bundle is ignored.
                val existingBundle = (holder.prefs as HlsController).tracker.bundles[playlistUri] as PlaylistBundle?
                if (existingBundle != null) {
                    PlaylistBundle.load(existingBundle, playlistUri, true)
                }
            }
            12->{
                val loader = arg1 as PlaylistLoader
                val uri = arg2 as Uri
                // The pending flag is cleared before loading so that a new load can be scheduled
                // while this one runs.
                loader.loadPending = false
                loader.loadPlaylist(uri)
            }
            13 -> runLocked()
            14->{
                val renderer = arg1 as FrameRenderer
                val event = arg2 as ListenerRelay
                // Branch 14 processes the event with the renderer's config and stores the outcome
                // in pendingResult for whoever waits on it.
                renderer.pendingResult.set(renderer.process(event, renderer.config, 0))
            }
            15->{
                val consumer = arg1 as ValueConsumer
                val event = arg2
                // Branch 15 passes arg2 as it is, null included.
                consumer.accept(event)
            }
            16 ->{
                val period = arg1 as ProgressivePeriod
                val seekIndex = arg2 as SeekIndex
                // Branch 16 keeps the supplied index only when there are no metadata headers;
                // otherwise seeking is disabled with an unseekable index.
                period.seekIndex = if (period.metadataHeaders == null) seekIndex else UnseekableIndex(-9223372036854775807L)
                // Duration comes from the supplied index even when an unseekable one was installed
                // above.
                period.durationUs = seekIndex.durationUs()
                // The period counts as live only when its length is unknown and the index reports
                // the sentinel duration; the data type follows from that flag.
                val isLive = !period.lengthKnown && seekIndex.durationUs() == -9223372036854775807L
                period.isLive = isLive
                period.dataType = if (!isLive) 1 else 7
                // A period already prepared reports the new timeline to its listener; one not yet
                // prepared finishes preparation instead.
                if (period.prepared) {
                    period.listener.onTimelineChanged(period.durationUs, seekIndex, isLive)
                } else {
                    period.finishPrepare()
                }
            }
            17->{
                val activity = arg1 as MainActivity
                val state = arg2 as ConnectionState
                val overlay = activity.pairingOverlay
                // Branch 17 rewrites the overlay status only while it is visible; each of the five
                // connection states has its own text, with states 0 and 1 as warnings, state 2 as
                // success and states 3 and 4 as errors.
                if (overlay.visibility == View.VISIBLE) {
                    when (state.ordinal) {
                        0 -> overlay.show("等待连接", ErrorLevel.Warning)
                        1 -> overlay.show("正在连接服务", ErrorLevel.Warning)
                        2 -> overlay.show("已连接服务", ErrorLevel.Success)
                        3 -> overlay.show("正在重连服务", ErrorLevel.Error)
                        4 -> overlay.show("连接已断开", ErrorLevel.Error)
                        else -> throw UnmatchedBranchException()
                    }
                }
                val toast = activity.connectionStatus
                val a = toast.mainHandler
                // The toast remembers whether playback is running; when it is not, every pending
                // toast post is cancelled and the toast is hidden.
                toast.remembered = activity.playbackController.isPlaying()
                if (!toast.remembered) {
                    a.removeCallbacksAndMessages(null)
                    toast.animate().cancel()
                    toast.visibility = View.GONE
                } else {
                    when (state.ordinal) {
                        0 -> {
                        }
                        // Replaces any pending toast post with one 900 ms later. That task shows
                        // the text only if hintShown is already set, so a plain first connect
                        // stays silent.
                        1 -> {
                            a.removeCallbacksAndMessages(null)
                            a.postDelayed(TaskRunnable(toast, "正在连接服务..."), 900L)
                        }
                        // A restore message appears only after a reconnect or disconnect has set
                        // hintShown earlier.
                        2 -> if (toast.hintShown) {
                            toast.show("正在恢复投屏会话...", ToastLevel.WARNING)
                        }
                        3 -> {
                            // Setting hintShown here lets the delayed branch-20 task actually show
                            // its message.
                            toast.hintShown = true
                            a.removeCallbacksAndMessages(null)
                            a.postDelayed(TaskRunnable(toast, "正在恢复连接..."), 900L)
                        }
                        4 -> {
                            toast.hintShown = true
                            toast.show("连接已断开，正在重试", ToastLevel.ERROR)
                        }
                        else -> throw UnmatchedBranchException()
                    }
                }
            }
            18->handleCastCommand()
            19->{
                val controller = arg1 as PlayerController
                val load = arg2 as CastLoadCommand
                // Branch 19 retries only when the controller still holds this very load object
                // (compared by identity) and an episode is set; once a newer load replaces it, the
                // stale retry does nothing.
                if (controller.playlist === load && controller.currentEpisodeId != null) {
                    val a = controller.activity
                    // The refresh task goes to the activity's UI thread with a state built for the
                    // retry.
                    a.runOnUiThread(PlaybackRefreshTask(controller.buildState("playback_error_retry"), a, 1))
                }
            }
            20->{
                val toast = arg1 as ToastView
                val msg = arg2 as String
                // Both flags are checked when the task runs, not when it was posted, so hiding the
                // toast or a restored connection in between suppresses the message.
                if (toast.remembered && toast.hintShown) {
                    toast.show(msg, ToastLevel.WARNING)
                }
            }
            21->{
                val relay = arg1 as ListenerRelay
                val size = arg2 as VideoDimensions
                (relay.target as VideoListenerHolder).listener.onVideoSizeChanged(size)
            }
            22->{
                val events = arg1 as RendererEvents
                val config = arg2 as TrackConfig
                ListenerRelay.dispatch(events.listener.player.audioTrackEndListeners, config)
            }
            23 -> {
                val events = arg1 as RendererEvents
                val size = arg2 as VideoDimensions
                val player = events.listener.player
                // Branch 23 stores the size on the player before notifying its listeners, so
                // listeners reading the player see the new value.
                player.videoSize = size
                player.listeners.send(25, VideoSizeEvent(size))
            }
            24 ->  reportDecoderStats()
            25->{
                val host = arg1 as TextureSurfaceHost
                val texture = arg2 as SurfaceTexture
                // Branch 25 keeps the old texture and surface so they can be released only after
                // every listener's player has been moved to the new surface; on the first call
                // both may be null.
                val oldTexture = host.surfaceTexture
                val oldSurface = host.surface
                val surface = Surface(texture)
                host.surfaceTexture = texture
                host.surface = surface
                for (listener in host.listeners as CopyOnWriteArrayList<ComponentListener>) {
                    listener.player.setVideoSurface(surface)
                }
                oldTexture?.release()
                oldSurface?.release()
            }
            26->{
                val context = arg1 as Context
                val callback = arg2 as AudioReadyCallback
                // Branch 26 stores the audio manager, which may be null, before telling the
                // callback it is ready.
                StaticUtils.audioManager = context.getSystemService("audio") as AudioManager?

                callback.onReady()
            }
            27->{
                val holder = arg1 as StateHolder
                val transform = arg2 as StateTransform
                // Branch 27 applies the transform and stores the new state first, so the state
                // changes even when no message can be sent.
                val sx = transform.apply(holder.state).also { holder.state = it }
                // The message carries the holder and the new state to the handler's looper.
                val message = StateMessage(holder, sx, 1)
                val handler = holder.handlerWrapper as LooperHandler
                // 在发送前判断 handlerThread 是否“死了”
                if (handler.handler.looper.thread.isAlive) {
                    handler.post(message)
                }

            }
            28->{
                val monitor = arg1 as NetworkTypeMonitor
                val context = arg2 as Context
                val intentFilter = IntentFilter()
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // Branch 28 registers a BroadcastHandler for connectivity changes that wraps the
                // monitor.
                val mReceiver = BroadcastHandler(1, monitor)
                context.registerReceiver(mReceiver, intentFilter)
            }
            else->{
                val receiver = arg1 as BroadcastHandler
                val c = arg2 as Context
                // The else branch works out the current network type and hands it to the monitor.
                val callback = receiver.target as NetworkTypeMonitor
                val connectivityManager = c.getSystemService("connectivity") as ConnectivityManager?


                /* 获取当前活跃网络，并获取对应的数据网络类型 */
                var networkType = 0
                if (connectivityManager != null) {
                    var activeNetworkInfo: NetworkInfo? = null
                    var denied = false
                    try {
                        activeNetworkInfo = connectivityManager.activeNetworkInfo
                    } catch (e: SecurityException) {
                        denied = true
                    }
                    if (!denied) {
                        // A missing or disconnected network gives 1; otherwise the connectivity
                        // type picks the code, and the three mobile types map through their
                        // subtype.
                        networkType = if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                            1
                        } else {
                            when (activeNetworkInfo.type) {
                                1 -> 2
                                6 -> 5
                                9 -> 7
                                // Example: type 0 with subtype 13 gives 5, which triggers the
                                // extra check below; subtype 20 gives 9 only on API 29 and above,
                                // and unlisted subtypes give 6.
                                0, 4, 5 -> when (activeNetworkInfo.subtype) {
                                    1, 2 -> 3
                                    3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                                    13 -> 5
                                    18 -> 2
                                    20 -> if (Build.VERSION.SDK_INT >= 29) 9 else 0
                                    else -> 6
                                }
                                else -> 8
                            }
                        }
                    }
                }

                /* 如果在 Android 12 及上版本的设备上发现是 4G 网络，则进一步判断是否是 5G 网络 */
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    // In this case the type is not reported directly: a display-info callback
                    // wrapping the monitor is registered on the monitor's executor and then
                    // unregistered, and only a RuntimeException from this step reports 5 directly.
                    try {
                        val telephonyManager = c.getSystemService("phone") as TelephonyManager
                        val phoneCallback = DisplayInfoCallback(callback)
                        telephonyManager.registerTelephonyCallback(callback.executor, phoneCallback)
                        telephonyManager.unregisterTelephonyCallback(phoneCallback)
                    } catch (e: RuntimeException) {
                        callback.updateNetworkType(5)
                    }
                } else {
                    // Every other case is reported as computed.
                    callback.updateNetworkType(networkType)
                }

            }
        }
    }

    /**
     * Waits for the task's gate to open, then runs prepare and the nested task under the shared
     * lock, so the two cannot interleave with other code holding that lock.
     */
    private fun runLocked() {
        val task = arg1 as GuardedTask
        val runnable = arg2 as TaskRunnable
        task.gate.block()
        val shared = task.shared
        synchronized(shared.lock) {
            shared.prepare()
            runnable.run()
        }
    }

    /**
     * Handles one decoded cast message; each message type updates the activity, the command
     * factory and the cast client, and most paths end by sending an ack or a player state back.
     */
    private fun handleCastCommand() {
        val command = arg1 as CastCommand
        val activity = arg2 as MainActivity
        val factory = activity.commandFactory
        // Kind under which a cast intent is remembered as pending.
        val playback = Kind.Session

        when (command) {
            is PairingCreated -> {
                // Clearing the paired info marks the receiver as unpaired while a new code is
                // shown.
                activity.pairingInfo = null
                // Save receiver token if provided
                val deviceStore = activity.deviceStore
                val token = command.receiverToken
                // A null or blank token leaves any stored token in place; apply writes it
                // asynchronously.
                if (token != null && !token.isBlank()) {
                    (deviceStore.prefs as SharedPreferences).edit().putString("receiver_token", token).apply()
                }
                val castClient = activity.castClient
                val expiresAt = command.expiresAtEpochMs
                // The earlier refresh job is cancelled first so at most one refresh stays
                // scheduled.
                castClient.pendingJob?.cancel(null)
                if (!castClient.closed) {
                    // 过期前刷新配对码，未知过期时间时 2 分钟后刷新
                    val delayMs = if (expiresAt != null) {
                        // Refresh 5 s before expiry but never sooner than 1 s. Example: expiry 60
                        // s away gives 55 s; expiry 3 s away gives 1 s.
                        Math.max(1000L, expiresAt.toLong() - System.currentTimeMillis() - 5000L)
                    } else {
                        120000L
                    }
                    castClient.pendingJob = castClient.scope.launch {
                        delay(delayMs)
                        castClient.sendHelloAfter(0)
                    }
                }
                // During playback the overlay stays hidden and only a status is posted; the token
                // and refresh steps above have already run.
                if (activity.playbackController.isPlaying()) {
                    activity.postStatus("pairing_created_while_playing")
                    return
                }
                // Update pairing overlay
                val overlay = activity.pairingOverlay
                activity.deviceStore.deviceName()
                overlay.visibility = View.VISIBLE
                overlay.titleView.text = "示例影视"
                // Groups the code in threes for reading. Example: "123456" becomes "123 456" and
                // "1234567" becomes "123 456 7".
                overlay.codeView.text = command.pairingCode.chunked(3).joinToString(" ")
                overlay.hintView.text = "输入此码连接电视，过期自动刷新"
                overlay.detailView.visibility = View.GONE
                overlay.restartCountdown()
                overlay.show("等待配对", ErrorLevel.Warning)
                val pairingUrl = command.pairingUrl
                // A default URL with the current code is used when the command's pairing URL is blank.
                overlay.showQrCode(if (pairingUrl.isBlank()) "https://tv.example/tv/cast?code=${command.pairingCode}" else pairingUrl)
                return
            }
            is ReceiverPaired -> {
                // Pending client work is cancelled once a controller pairs.
                activity.castClient.cancelPending()
                // Save receiver token if provided
                val deviceStore = activity.deviceStore
                val token = command.receiverToken
                if (token != null && !token.isBlank()) {
                    (deviceStore.prefs as SharedPreferences).edit().putString("receiver_token", token).apply()
                }
                activity.pairingInfo = PairedOverlayState(
                    command.controllerName,
                    command.controllerId,
                    command.userDisplayName,
                    command.userSessionId,
                    command.castSessionId
                )
                if (activity.playbackController.isPlaying()) {
                    activity.postStatus("controller_connected")
                } else {
                    activity.showPairedState()
                }
                // 配对成功后：如果有待恢复的播放请求，重新发起请求
                val readyCalls = factory.cache as LinkedHashMap<String, PendingPlaybackRequest>
                // Takes the most recently inserted pending request whose command id, or request id
                // when that is null, starts with one of the two prefixes; other pending requests
                // are not replayed.
                val pendingPlay = readyCalls.values.lastOrNull { pending ->
                    val requestId = pending.intent.commandId ?: pending.intent.requestId
                    requestId != null && (requestId.startsWith("tv_") || requestId.startsWith("debug_playback_"))
                }
                if (pendingPlay != null) {
                    val request = pendingPlay.intent
                    val cs = activity.connectionStatus
                    cs.remembered = activity.playbackController.isPlaying()
                    if (cs.remembered) {
                        cs.show("连接已恢复，正在继续...", ToastLevel.SUCCESS)
                    }
                    // Kind ordinal 0 replays a session request and 1 a source request; a failed
                    // replay shows the resume failure and stops here.
                    val reloaded = when (pendingPlay.kind.ordinal) {
                        0 -> activity.castClient.requestPlaybackSession(request)
                        1 -> activity.castClient.requestPlaybackSource(request)
                        else -> throw UnmatchedBranchException()
                    }
                    if (!reloaded) {
                        activity.connectionStatus.showResumeFailed(activity.playbackController.isPlaying())
                        return
                    }
                } else {
                    // 没有待恢复请求：按 connectionStatus 规则清除
                    val cs = activity.connectionStatus
                    // Without a pending request, the restored message appears only when playback
                    // is running and a hint was shown. hintShown is cleared so a later pairing
                    // does not repeat it, and a delayed action follows 1800 ms later.
                    if (cs.remembered && cs.hintShown) {
                        cs.hintShown = false
                        cs.show("连接已恢复", ToastLevel.SUCCESS)
                        cs.mainHandler.postDelayed(DelayedAction(13, cs), 1800L)
                        return
                    }
                }
            }
            is PairedLocked -> {
                activity.castClient.cancelPending()
                // Fills the overlay with placeholder texts and the command's device id while the
                // receiver is bound to another account.
                activity.pairingInfo = PairedOverlayState(
                    "等待原账号",
                    null,
                    "此电视已绑定",
                    null,
                    command.deviceId
                )
                if (activity.playbackController.isPlaying()) {
                    activity.postStatus("paired_locked")
                    return
                }
                activity.showPairedState()
                return
            }
            is CastIntent -> {
                // Remembered before sending so a later ReceiverPaired can replay it if the session
                // request is lost.
                factory.rememberPending(command, playback, null)
                if (!activity.castClient.requestPlaybackSession(command)) {
                    activity.connectionStatus.showResumeFailed(activity.playbackController.isPlaying())
                    return
                }
            }
            is CastLoadCommand -> {
                var load: CastLoadCommand = command
                val readyCalls = factory.cache as LinkedHashMap<String, PendingPlaybackRequest>
                val loadId = load.commandId
                // Merging happens only when the load answers a request still held under its
                // command id; otherwise the load is used as received.
                if (loadId != null) {
                    val pending = readyCalls[loadId]
                    if (pending != null) {
                        // 合并待处理请求中的信息，并丢弃其后排队的请求
                        val request = pending.intent
                        // Drops every request queued after this one in insertion order. Example:
                        // keys a, b, c, d with load b remove c and d but keep a and b.
                        val keys = readyCalls.keys.toList()
                        val index = keys.indexOf(loadId)
                        if (index >= 0) {
                            for (key in keys.drop(index + 1)) {
                                readyCalls.remove(key)
                            }
                        }
                        val current = factory.config as CastLoadCommand?
                        val sameVariant = pending.kind == Kind.Source && current?.variantId != null &&
                            current.variantId == (load.variantId ?: request.variantId)
                        val page = pending.episodePage
                        var title = load.title
                        if (title.isBlank()) {
                            title = request.title ?: ""
                        }
                        val episodeId = load.episodeId ?: request.episode
                        val posterUrl = load.episodeToken ?: request.episodeToken
                        val lineId = load.lineId ?: request.line
                        // Start position and rate prefer the request's values, while episode, line
                        // and poster prefer the load's.
                        val startSeconds = request.resumePositionSeconds ?: load.resumePositionSeconds
                        val playbackRate = request.playbackRate ?: load.playbackRate
                        var episodes = load.episodes
                        var episodeOffset = load.episodeOffset
                        var pageSize = load.episodeLimit
                        // With the same variant and no episodes in the load, the cached page's
                        // list is used, else the current load's.
                        if (sameVariant && episodes.isEmpty()) {
                            episodes = if (page != null) page.episodes else current!!.episodes
                        }
                        if (sameVariant) {
                            episodeOffset = if (page != null) page.offset else current!!.episodeOffset
                        } else if (pageSize == null) {
                            val requestOffset = request.episodeOffset
                            if (requestOffset != null) {
                                episodeOffset = requestOffset
                            }
                        }
                        if (sameVariant) {
                            pageSize = if (page != null) page.limit else current!!.episodeLimit
                        } else if (pageSize == null) {
                            pageSize = request.episodeLimit
                        }
                        // Total and has-more flags come from the cached page when it has them,
                        // else from the current load; a different variant keeps the load's own
                        // values.
                        val totalEpisodes = if (sameVariant) {
                            if (page != null) page.total ?: current!!.episodeTotal else current!!.episodeTotal
                        } else {
                            load.episodeTotal
                        }
                        val hasMore = if (sameVariant) {
                            if (page != null) page.hasMore ?: current!!.episodeHasMore else current!!.episodeHasMore
                        } else {
                            load.episodeHasMore
                        }
                        // Rebuilds the load with the merged fields; the merged poster value goes
                        // into the episode token position.
                        load = CastLoadCommand(
                            load.commandId,
                            load.castSessionId,
                            load.variantId,
                            title,
                            episodeId,
                            load.episodeLabel,
                            lineId,
                            load.url,
                            load.urlKind,
                            load.headers,
                            startSeconds,
                            playbackRate,
                            episodes,
                            load.lineOptions,
                            episodeOffset,
                            pageSize,
                            totalEpisodes,
                            hasMore,
                            load.ttlMs,
                            load.issuedAtEpochMs,
                            posterUrl,
                            load.seamlessReplace
                        )
                    }
                }
                val commandId = load.commandId
                val url = load.url
                val loadEpisodes = load.episodes
                val controller = activity.playbackController
                val started: Boolean
                // A blank URL starts nothing and is acked as missing its playback URL.
                if (url.isBlank()) {
                    started = false
                } else {
                    controller.playlist = load
                    // Missing episode or line ids fall back to the first entry of the load's
                    // lists, or null when those are empty.
                    controller.currentEpisodeId = load.episodeId ?: loadEpisodes.firstOrNull()?.id
                    controller.currentLineId = load.lineId ?: load.lineOptions.firstOrNull()?.id
                    controller.currentSourceName = load.urlKind
                    controller.fallbackHeaders = load.headers
                    controller.errorMessage = null
                    val startSeconds = load.resumePositionSeconds
                    // Seconds become milliseconds with negatives clamped. Example: 90 gives 90,000
                    // ms, -5 gives 0 and null gives the sentinel.
                    val positionMs = if (startSeconds != null) {
                        (if (startSeconds >= 0L) startSeconds else 0L) * 1000
                    } else {
                        -9223372036854775807L
                    }
                    val rate = load.playbackRate
                    // Example: a rate of 3.0 plays at 2.0, 0.25 at 0.5, and a missing rate at 1.0.
                    val speed = if (rate != null) rate.coerceIn(0.5f, 2.0f) else 1.0f
                    // The last two flags are both the inverse of seamlessReplace.
                    controller.loadMedia(url, load.urlKind, load.headers, load.title, positionMs, speed, !load.seamlessReplace, !load.seamlessReplace)
                    controller.sendEvent("load")
                    started = true
                }
                if (started) {
                    // The load becomes current only after media started; its episodes are cached
                    // as a page, with a page size of 50 when the load gives none.
                    factory.config = load
                    if (!loadEpisodes.isEmpty()) {
                        factory.cacheEpisodePage(
                            EpisodePage(
                                null,
                                load.variantId ?: "",
                                loadEpisodes,
                                load.episodeOffset,
                                load.episodeLimit ?: 50,
                                load.episodeTotal,
                                load.episodeHasMore
                            )
                        )
                    }
                    activity.pairingOverlay.visibility = View.GONE
                    val cs = activity.connectionStatus
                    cs.remembered = activity.playbackController.isPlaying()
                    if (cs.remembered) {
                        cs.hintShown = false
                        cs.show("已继续播放", ToastLevel.SUCCESS)
                        cs.mainHandler.postDelayed(DelayedAction(13, cs), 1800L)
                    }
                    // The panel, the ack and the player state all follow a successful load, in
                    // that order.
                    activity.chrome.bind(activity.playbackController.buildState("load"), true)
                    ReceiverConnection.sendAck(activity.castClient, commandId, true, "loaded")
                    activity.castClient.sendPlayerState(activity.playbackController.buildState("load"), true)
                    return
                }
                ReceiverConnection.sendAck(activity.castClient, commandId, false, "missing_playback_url")
                return
            }
            is EpisodePage -> {
                var pendingResponse: CommandResult? = null
                val chrome = activity.chrome
                val jobId = command.variantId
                val series = chrome.snapshot
                // The episode panel is rebound only when it shows the same variant in EPISODES
                // mode.
                if (series != null && jobId == series.variantId
                    && chrome.panelMode == PanelMode.EPISODES
                ) {
                    chrome.episodeList = command
                    chrome.pendingEpisodePage = null
                    chrome.items = emptyList()
                    chrome.pageIndex =
                        command.offset / command.limit.coerceAtLeast(1)
                    chrome.selectedIndex = 0
                    chrome.bind(series, false)
                }
                val snapshot = activity.playbackController.buildState("episode_page")
                val episodes = command.episodes
                // The page is cached whether or not the panel used it.
                factory.cacheEpisodePage(command)
                val responseToken = command.requestId
                val pendingEpisodes = factory.readyCalls as LinkedHashMap<String, PendingEpisodePageRequest>
                // The waiting request is removed by request id, so each page answers at most one
                // pending request.
                val pendingEpisode = responseToken?.let { pendingEpisodes.remove(it) }
                if (pendingEpisode != null) {
                    val nextEpisode = pendingEpisode.episode
                    val commandId = pendingEpisode.commandId
                    if (jobId != pendingEpisode.variantId) {
                        pendingResponse = Reject(commandId, "episode_page_variant_mismatch")
                    } else {
                        // Matches by episode id or by index text; when nothing matches, boundary
                        // fallback -1 takes the last episode on the page, 1 the first, and any
                        // other value gives none.
                        val episode = episodes.firstOrNull {
                            it.id == nextEpisode || it.index?.toString() == nextEpisode
                        }
                            ?: when (pendingEpisode.boundaryFallback) {
                                -1 -> episodes.lastOrNull()
                                1 -> episodes.firstOrNull()
                                else -> null
                            }
                        pendingResponse = if (episode == null) {
                            Reject(commandId, "episode_not_available")
                        } else {
                            val episodeToken = episode.token
                            if (episodeToken == null) {
                                Reject(commandId, "episode_token_not_available")
                            } else {
                                // The chosen episode is loaded from position 0 with the page's
                                // offset.
                                factory.buildLoad(
                                    snapshot,
                                    pendingEpisode.commandId,
                                    pendingEpisode.reason,
                                    episode.id,
                                    episodeToken,
                                    snapshot.lineId,
                                    0L,
                                    command.offset,
                                    command
                                )
                            }
                        }
                    }
                }
                // The result is handled only when a pending request was answered.
                pendingResponse?.let(activity::handleCommandResult)
            }
            is PlayerCommand -> {
                val commandId = command.commandId
                val name = command.command
                // Snapshot requests are acked and answered with the current state without going
                // through the factory.
                if (name == "request_snapshot" || name == "get_status") {
                    ReceiverConnection.sendAck(activity.castClient, commandId, true, "snapshot_sent")
                    activity.castClient.sendPlayerState(
                        activity.playbackController.buildState("snapshot_request"),
                        true
                    )
                    return
                }
                val snapshot = activity.playbackController.buildState("remote_command")
                val episodes = snapshot.episodes
                val result: CommandResult = when (name) {
                    "switch_episode", "play_episode" -> {
                        var episodeKey = command.episodeId
                        val episodeNumber = command.episodeIndex
                        // A missing key is derived from the index: the matching episode's id, else
                        // the number as text when above 0. Example: index 12 with no episode of
                        // that index gives "12".
                        if (episodeKey == null || episodeKey.isBlank()) {
                            episodeKey = if (episodeNumber != null) {
                                val match = episodes.firstOrNull { it.index == episodeNumber }
                                if (match != null) {
                                    match.id
                                } else if (episodeNumber > 0) {
                                    episodeNumber.toString()
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        }
                        if (episodeKey != null) {
                            val current = factory.config as CastLoadCommand?
                            val offset: Int
                            // A key found in the current list keeps the current load's offset.
                            if (!episodes.isEmpty() && episodes.any { it.id == episodeKey }) {
                                offset = current?.episodeOffset ?: 0
                            } else {
                                val number = episodeKey.toIntOrNull()?.takeIf { it > 0 }
                                if (number == null) {
                                    val episode = episodes.firstOrNull { it.id == episodeKey }
                                    val episodeNo = episode?.index?.takeIf { it > 0 }
                                    if (episodeNo != null) {
                                        val size = factory.pageSize()
                                        // Offset of the page holding the episode. Example: episode
                                        // 23 with page size 10 gives 20.
                                        offset = (episodeNo - 1) / size * size
                                    } else {
                                        offset = current?.episodeOffset ?: 0
                                    }
                                } else {
                                    val size = factory.pageSize()
                                    // A numeric key maps to its page the same way; key 12 with
                                    // page size 10 gives offset 10.
                                    offset = size * ((number - 1) / size)
                                }
                            }
                            factory.loadEpisode(
                                snapshot,
                                command.commandId,
                                "remote_switch_episode",
                                episodeKey,
                                offset,
                                null
                            )
                        } else {
                            Reject(commandId, "episode_not_available")
                        }
                    }
                    "next_episode" -> factory.stepEpisode(snapshot, commandId, 1, "remote_next_episode")
                    "previous_episode" -> factory.stepEpisode(snapshot, commandId, -1, "remote_previous_episode")
                    "reload", "retry" -> {
                        // Reload rebuilds the current episode at its current line and position,
                        // keeping the current offset.
                        val responseToken = snapshot.episodeId
                        val ticket = factory.findEpisodeToken(responseToken)
                        val currentLineId = snapshot.lineId
                        val position = snapshot.positionSeconds
                        val current = factory.config as CastLoadCommand?
                        factory.buildLoad(
                            snapshot,
                            command.commandId,
                            "remote_retry_playback",
                            responseToken,
                            ticket,
                            currentLineId,
                            position,
                            current?.episodeOffset ?: 0,
                            null
                        )
                    }
                    "switch_line","switch_playback_group" -> {
                        val index= command.lineId
                        // A switch without a line id is rejected.
                        if (index==null) {
                            Reject(commandId,"line_not_available")
                        } else {
                            factory.selectLine(snapshot, commandId,"remote_switch_line",index)
                        }
                    }
                    "previous_line", "previous_playback_group" ->{
                        // Line steps move one group back or forward from the current line.
                        val index=-1
                        factory.stepLine(snapshot, commandId, index, "remote_previous_line")
                    }
                    "next_line","next_playback_group" ->{
                        val index=1
                        factory.stepLine(snapshot, commandId, index, "remote_next_line")
                    }
                    else -> NotHandled
                }

                // When the factory result was not handled, the command goes to the player
                // controller; a successful stop or close also clears all three factory maps and
                // the current load and returns to the paired screen.
                if (!activity.handleCommandResult(result)) {
                    val ok = activity.playbackController.handleCommand(command)
                    if (ok && (name == "stop" || name == "close_player")) {
                        (factory.cache as LinkedHashMap<*, *>).clear()
                        (factory.readyCalls as LinkedHashMap<*, *>).clear()
                        (factory.runningCalls as LinkedHashMap<*, *>).clear()
                        factory.config = null
                        activity.chrome.hide()
                        activity.showPairedState()
                    }
                    // The ack and a fresh player state are sent whether or not the controller
                    // applied the command.
                    ReceiverConnection.sendAck(
                        activity.castClient, commandId, ok,
                        if (ok) "command_applied" else "command_not_supported"
                    )
                    activity.castClient.sendPlayerState(
                        activity.playbackController.buildState("command"),
                        true
                    )
                    return
                }
            }
            // Keep-alive and no-op messages need no work.
            KeepAlive, NoOp -> Unit
            is ProtocolError -> {
                activity.reportProtocolError(command.code, command.message)
                return
            }
            is UnknownMessage -> {
                // Unknown messages are reported with their type and raw text.
                activity.reportProtocolError(
                    "unknown_message:${command.type}", command.raw
                )
                return
            }
            else -> throw UnmatchedBranchException()
        }
    }

    /**
     * Like branch 6, waits on the stats monitor before sending, but this event also carries the
     * event time and the stats object.
     */
    private fun reportDecoderStats() {
        val events = arg1 as RendererEvents
        val lock = arg2 as DecoderStats
        synchronized(lock) {
        }
        val collector = events.listener.player.analytics
        val eventTime = collector.eventTimeFor(collector.periodTracker.readingPeriod as PeriodId)
        collector.sendEvent(eventTime, 1020, EventPayload(eventTime, lock, 12))
    }
}
