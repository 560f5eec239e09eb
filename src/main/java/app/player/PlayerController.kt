/*
 * Plays one stream at a time for a TV app, taking commands as PlayerCommand objects and reporting
 * state back to the activity. The CastLoadCommand held in playlist supplies episodes, line
 * options, headers and title. switchEpisode, switchLine and retry pick a URL, kind and headers
 * from it and hand them to loadMedia, which builds an HLS or progressive source, replaces the
 * player's source list and starts playback. handleCommand maps command strings to those methods,
 * to seeks, speed and stream-volume changes. Most changes end in sendEvent, which builds a
 * PlayerSnapshot through buildState and posts it to the activity on the UI thread.
 */
package app.player

import a0.d_2

import a2.g0_2

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.media3.common.IllegalSeekPositionException
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.MediaSourceHolder
import androidx.media3.exoplayer.MediaSourceHolderSnapshot
import androidx.media3.exoplayer.MediaSourceListUpdateMessage
import androidx.media3.exoplayer.PlaylistTimeline
import androidx.media3.exoplayer.hls.HlsMediaSource

import app.cast.CastLoadCommand
import app.cast.PlayerCommand
import app.cast.PlayerSnapshot
import app.cast.TvEpisode
import app.cast.TvLine

import app.task.PlayerEngine

import c0.l

import com.aimovie.tv.MainActivity

import com.google.common.collect.ImmutableList
import com.google.common.math.LongMath
import com.google.common.primitives.Ints

import g0.t_2

import java.util.Locale
import java.util.Random

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import l0.r0_2

import o0.j_2
import o0.k_2
import o0.p_2


/**
 * host is used only for its application context; activity receives every state snapshot through
 * runOnUiThread.
 */
class PlayerController(host: MainActivity, val activity: MainActivity) {
    val appContext: Context = host.applicationContext
    /**
     * The safe cast leaves this null when the service is missing, and every volume command then
     * returns false.
     */
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * loadMedia and the stop command both remove every pending callback and message on this
     * handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val player: PlayerEngine

    /**
     * Null means no session: hasPlaylist is false, and retry and every switch method return false.
     */
    var playlist: CastLoadCommand? = null
    var currentEpisodeId: String? = null
    var currentLineId: String? = null
    /**
     * A non-null value makes buildState report "failed" and makes play or resume call retry
     * instead of simply playing.
     */
    var errorMessage: String? = null
    /**
     * Reset to zero by retry, by the stop command and by loadMedia when resetCounters is true.
     */
    var retryCount: Int = 0

    init {
        // Low-RAM and older devices get a smaller video size and shorter buffers.
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // && binds tighter than ||, so this is (manager present and low-RAM) or API 25 and below;
        // an API 25 device counts as low-end even when the manager is null.
        val lowEndDevice = activityManager != null && activityManager.isLowRamDevice || Build.VERSION.SDK_INT <= 25
        val trackSelector = p_2(appContext)
        val parametersBuilder = j_2(trackSelector.j())
        // The 1280 by 720 or 1920 by 1080 pair is written into a builder read from trackSelector,
        // and the rebuilt parameters are then handed back to it.
        parametersBuilder.a = if (lowEndDevice) 1280 else 1920
        parametersBuilder.b = if (lowEndDevice) 720 else 1080
        trackSelector.b(k_2(parametersBuilder))
        val targetBufferBytes = HashMap<String, Int>()
        targetBufferBytes[l.c.a] = 144179200
        val minBufferMs = if (lowEndDevice) 10000 else 18000
        val maxBufferMs = if (lowEndDevice) 35000 else 60000
        val bufferForPlaybackMs = if (lowEndDevice) 1200 else 1500
        val bufferAfterRebufferMs = if (lowEndDevice) 2500 else 3000
        // These checks keep the ordering bufferForPlayback and bufferAfterRebuffer at or below
        // minBuffer at or below maxBuffer; the low-end numbers give 1200, 2500 at or below 10000,
        // which is at or below 35000. Changing one value without the others can fail a check
        // during construction.
        DefaultLoadControl.assertGreaterOrEqual(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0")
        DefaultLoadControl.assertGreaterOrEqual(bufferAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0")
        DefaultLoadControl.assertGreaterOrEqual(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs")
        DefaultLoadControl.assertGreaterOrEqual(minBufferMs, bufferAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        DefaultLoadControl.assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs")
        val allocator = p0.e_2()
        // Each buffer threshold fills two adjacent argument slots, so both slots of every pair get
        // the same value.
        val loadControl = DefaultLoadControl(
            allocator, minBufferMs, minBufferMs, maxBufferMs, maxBufferMs,
            bufferForPlaybackMs, bufferForPlaybackMs, bufferAfterRebufferMs, bufferAfterRebufferMs,
            true, targetBufferBytes
        )
        val builder = b0.p_2(appContext)
        // The flag z must be false before each write and is set true last, so any further write
        // through this builder fails checkState.
        Assertions.checkState(!builder.z)
        builder.e = g0_2(3, trackSelector)
        Assertions.checkState(!builder.z)
        builder.f = g0_2(2, loadControl)
        Assertions.checkState(!builder.z)
        builder.z = true
        player = PlayerEngine(builder)
    }

    /**
     * When retry has neither a line nor an episode, this is passed to loadMedia as the kind;
     * "unknown" matches no known kind, so the URL path decides.
     */
    var currentSourceName: String? = "unknown"
    /**
     * Headers of the latest switch or retry, reused when the chosen line or episode carries none.
     */
    var fallbackHeaders: Map<String, String> = emptyMap()
    val failedSources = mutableSetOf<String>()

    /**
     * Runs after player and the fields above are initialised, since Kotlin runs initialisers in
     * declaration order.
     */
    init {
        player.listeners.add(PlayerListenerAdapter(0, this))
    }

    /**
     * Clears the error and pending callbacks, optionally resets counters, builds a media item with
     * the title, and builds an HTTP stack carrying headers. It then picks HLS or progressive by
     * kind, optionally stops the current media, keeps the current pitch while applying speed, and
     * replaces the player's sources with the new one. Finally it seeks when a start position is
     * given, prepares and sets play-when-ready. retry passes resetCounters false after clearing
     * the counters itself; switchEpisode passes rebind false.
     */
    fun loadMedia(
        url: String?,
        kind: String,
        headers: Map<String, String>,
        title: String?,
        startPositionMs: Long,
        speed: Float,
        resetCounters: Boolean = true,
        rebind: Boolean = true
    ) {
        errorMessage = null
        mainHandler.removeCallbacksAndMessages(null)
        if (resetCounters) {
            retryCount = 0
            failedSources.clear()
        }
        val clipping = MediaItem.ClippingConfiguration.Builder()
        val emptyStreamKeys = ImmutableList.of<Any>()
        val live = MediaItem.LiveConfiguration.Builder()
        val requestMetadata = MediaItem.RequestMetadata.EMPTY
        // A null url leaves localConfiguration null, so the checkNotNull calls in both branches
        // below throw IllegalStateException.
        val uri = if (url == null) null else Uri.parse(url)
        val metadataBuilder = MediaMetadata.Builder()
        metadataBuilder.title = title
        val metadata = MediaMetadata(metadataBuilder)
        val localConfiguration = if (uri != null) MediaItem.LocalConfiguration(uri, emptyStreamKeys) else null
        val clippingProperties = MediaItem.ClippingProperties(clipping)
        val liveConfiguration = MediaItem.LiveConfiguration(live)
        val mediaItem = MediaItem("", clippingProperties, localConfiguration, liveConfiguration, metadata, requestMetadata)

        val httpFactory = o1.e_2(1)
        httpFactory.h = true
        httpFactory.f = 12000
        httpFactory.g = 20000
        httpFactory.j = "AI Movie TV/0.1 AndroidTV Media3"
        val requestProperties = httpFactory.i as d_2
        // The map is cleared before putAll under its lock, so headers from an earlier load never
        // carry into this one; an empty headers map leaves it empty.
        synchronized(requestProperties) {
            requestProperties.h = null
            (requestProperties.g as HashMap<String, String>).clear()
            (requestProperties.g as HashMap<String, String>).putAll(headers)
        }
        val upstreamFactory = d_2(appContext, httpFactory)
        val dataSourceFactory = d_2(upstreamFactory)

        // Unknown kinds are detected from the path; image-looking paths are served as HLS playlists.
        val type = kind.trim().lowercase(Locale.ROOT)
        // For example, kind " HLS " becomes "hls" and selects HLS; kind "mp4" selects progressive
        // even for a path ending in .m3u8; an empty kind with a URL path ending in ".M3U8" selects
        // HLS, since Uri.path excludes the query and the match ignores case.
        val isHls = when (type) {
            "application/vnd.apple.mpegurl", "hls", "application_m3u8", "m3u8" -> true
            "mp4", "mpd", "dash", "progressive" -> false
            else -> {
                val path = Uri.parse(url).path
                path != null && (path.endsWith(".m3u8", ignoreCase = true) ||
                    IMAGE_EXTENSIONS.any { path.endsWith(it, ignoreCase = true) })
            }
        }

        val mediaSource: l0.a_2
        // Both branches wrap the same dataSourceFactory, so the headers set above apply to either
        // kind of source.
        if (!isHls) {
            val extractorsFactory = t0.l()
            val extractorsSupplier = g0_2(16, extractorsFactory)
            val loadErrorPolicy = b0.j_2(24)
            checkNotNull(mediaItem.localConfiguration)
            val drmSessionManager = e0.f_2.a
            mediaSource = l0.i0_2(mediaItem, dataSourceFactory, extractorsSupplier, drmSessionManager, loadErrorPolicy)
        } else {
            val factory = HlsMediaSource.Factory(dataSourceFactory)
            factory.j = true
            checkNotNull(mediaItem.localConfiguration)
            // A default is built and stored only when the factory has none; the assignments after
            // it run on every load.
            if (factory.b == null) {
                val defaultExtractorFactory = f0.c_2()
                defaultExtractorFactory.a = b0.j_2(28)
                defaultExtractorFactory.c = 3
                factory.b = defaultExtractorFactory
            }
            val extractorFactory = factory.b
            extractorFactory.b = factory.c
            extractorFactory.c = factory.d
            val baseParserFactory: t_2 = factory.e
            val streamKeys = mediaItem.localConfiguration.streamKeys
            // streamKeys comes from emptyStreamKeys above, so here the base parser factory is
            // always used.
            val parserFactory: t_2 = if (!streamKeys.isEmpty()) d_2(baseParserFactory, 9, streamKeys) else baseParserFactory
            val dataSourceFactoryHolder = factory.a
            val compositeLoaderFactory = factory.g
            checkNotNull(factory.h)
            checkNotNull(mediaItem.localConfiguration)
            val drmSessionManager = e0.f_2.a
            val loadErrorPolicy = factory.i
            val trackerFactory = factory.f
            val trackerDataSourceHolder = factory.a
            checkNotNull(trackerFactory)
            val playlistTracker = g0.d_2(trackerDataSourceHolder, loadErrorPolicy, parserFactory)
            mediaSource = f0.n_2(
                mediaItem, dataSourceFactoryHolder, extractorFactory, compositeLoaderFactory,
                drmSessionManager, loadErrorPolicy, playlistTracker, factory.l, factory.j, factory.k
            )
        }

        // With rebind false, as switchEpisode passes, the old media is not stopped and its cues
        // are kept until the new source replaces it.
        if (rebind) {
            player.verifyApplicationThread()
            player.stopInternal(null)
            val emptyCues = ImmutableList.of<Any>()
            player.currentCueGroup = CueGroup(emptyCues)
        }
        val currentParameters = player.getPlaybackParameters()
        // Speed is applied as given; only the set_rate command clamps it to the 0.5 to 2 range.
        player.setPlaybackParameters(PlaybackParameters(speed, currentParameters.pitch))

        // Replace the playlist with the single source and update the masked playback state.
        player.verifyApplicationThread()
        val sources = listOf(mediaSource)
        player.verifyApplicationThread()
        player.verifyApplicationThread()
        // Counts one more outstanding operation for the player before the list is rebuilt.
        player.pendingOperationAcks++
        val holders = player.sourceHolders
        // The snapshot list is rebuilt at the same indices as holderList, so both describe the
        // same sources in the same order.
        holders.clear()
        val holderList = ArrayList<MediaSourceHolder>()
        for (index in sources.indices) {
            val holder = MediaSourceHolder(sources[index], player.useLazyPreparation)
            holderList.add(holder)
            holders.add(index, MediaSourceHolderSnapshot(holder.uid, holder.mediaSource))
        }
        val shuffleOrder = player.shuffleOrder
        val size = holderList.size
        // The new shuffle order is seeded from the old order's random, sized to the one new
        // source.
        val nextLong = shuffleOrder.a.nextLong()
        val random = Random(nextLong)
        player.shuffleOrder = r0_2(random).a(size)
        val timeline = PlaylistTimeline(holders, player.shuffleOrder)
        val windowCount = timeline.windowCount
        if (!timeline.isEmpty() && -1 >= windowCount) {
            throw IllegalSeekPositionException()
        }
        // Follows the shuffle mode; with a single source this is index 0.
        val firstWindowIndex = timeline.getFirstWindowIndex(player.shuffleModeEnabled)
        val playbackInfo = player.maskTimelineAndPosition(
            player.playbackState, timeline, player.maskWindowPositionMsOrGetPeriodPositionUs(timeline, firstWindowIndex, TIME_UNSET)
        )
        val previousState = playbackInfo.playbackState
        // A player that was idle stays idle until prepare below. Otherwise, with one source giving
        // a window count of 1, index 0 is below 1 and the masked state becomes buffering.
        val maskedState = when {
            previousState == STATE_IDLE -> STATE_IDLE
            timeline.isEmpty() -> STATE_ENDED
            firstWindowIndex == -1 -> previousState
            firstWindowIndex < windowCount -> STATE_BUFFERING
            else -> STATE_ENDED
        }
        val maskedInfo = PlayerEngine.maskPlaybackState(playbackInfo, maskedState)
        val internalPlayer = player.internalPlayer
        // Media3's msToUs returns TIME_UNSET unchanged, so the internal player receives no
        // explicit start position.
        val startPositionUs = Util.msToUs(TIME_UNSET)
        // The source list goes to the internal player's handler and is applied on its thread;
        // updateState reports the masked info to listeners right away.
        internalPlayer.handler.obtainMessage(PlayerEngine.MSG_SET_MEDIA_SOURCES, MediaSourceListUpdateMessage(holderList, player.shuffleOrder, firstWindowIndex, startPositionUs)).sendToTarget()
        // The third argument is true only when the period uid changes and the previous timeline
        // was not empty.
        player.updateState(
            maskedInfo, 0,
            !player.playbackState.periodId.uid.equals(maskedInfo.periodId.uid) && !player.playbackState.timeline.isEmpty(),
            4, player.getCurrentPositionUsInternal(maskedInfo), -1, false
        )

        // TIME_UNSET skips the seek, while the 0 that switchEpisode passes still seeks to the
        // start; the seek comes after the sources are set and before prepare.
        if (startPositionMs != TIME_UNSET) {
            player.seekTo(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, startPositionMs)
        }
        player.prepare()
        player.verifyApplicationThread()
        // Every successful load therefore starts playing as soon as it is ready.
        player.updatePlayWhenReady(1, true)
    }

    fun hasPlaylist(): Boolean = playlist != null

    fun isPlaying(): Boolean = player.isPlaying()

    /**
     * Returns null when there is no current id, no playlist or list, or no matching id; with
     * duplicate ids the first match wins.
     */
    fun findCurrentEpisode(): TvEpisode? {
        val id = currentEpisodeId ?: return null
        return playlist?.episodes?.firstOrNull { it.id == id }
    }

    fun findCurrentLine(): TvLine? {
        val id = currentLineId ?: return null
        return playlist?.lineOptions?.firstOrNull { it.id == id }
    }

    /**
     * Returns true when the command was handled. It returns false for an expired command, an
     * unknown name, a missing argument, a fixed or missing audio manager, or when the switch
     * methods refuse. Expiry needs both issuedAtEpochMs and ttlMs: issued at 1000 with ttl 500
     * expires at now 1501, but not at exactly 1500.
     */
    fun handleCommand(playerCommand: PlayerCommand): Boolean {
        val p = player
        val audio = audioManager
        val now = System.currentTimeMillis()
        val expired = playerCommand.issuedAtEpochMs != null && playerCommand.ttlMs != null &&
            (now - playerCommand.issuedAtEpochMs) > playerCommand.ttlMs
        if (expired) return false

        return when (playerCommand.command) {
            "play", "resume" -> {
                // retry's result is discarded, so play reports true even with no playlist.
                if (errorMessage != null || p.getPlaybackState() == STATE_IDLE) {
                    retry(); true
                } else {
                    p.verifyApplicationThread(); p.updatePlayWhenReady(1, true); sendEvent(playerCommand.command); true
                }
            }
            "pause" -> {
                p.verifyApplicationThread(); p.updatePlayWhenReady(1, false); sendEvent("pause"); true
            }
            "stop", "close_player" -> {
                // Clears all session state, so hasPlaylist becomes false and later switches and
                // retries return false until a new playlist is set.
                p.verifyApplicationThread()
                p.stopInternal(null)
                val emptyCues = ImmutableList.of<Any>()
                p.currentCueGroup = CueGroup(emptyCues)
                playlist = null; currentEpisodeId = null; currentLineId = null
                fallbackHeaders = emptyMap(); errorMessage = null; retryCount = 0
                failedSources.clear()
                mainHandler.removeCallbacksAndMessages(null)
                sendEvent("stop"); true
            }
            "reload", "retry" -> retry()
            "seek" -> {
                // A missing position returns false without an event; seekTo clamps the value.
                val pos = playerCommand.positionSeconds ?: return false
                seekTo(pos); true
            }
            "seek_relative" -> {
                val secs = playerCommand.seconds ?: return false
                seekRelative(secs); true
            }
            "set_playback_rate", "set_rate" -> {
                val rate = playerCommand.playbackRate ?: return false
                // For example, 3.0 becomes 2.0 and 0.25 becomes 0.5, and the current pitch is
                // kept.
                p.setPlaybackParameters(PlaybackParameters(rate.coerceIn(0.5f, 2f), p.getPlaybackParameters().pitch)); sendEvent("rate"); true
            }
            "mute" -> setMuted(true)
            "unmute" -> setMuted(false)
            "mute_toggle", "toggle_mute" -> {
                // A fixed-volume device returns false and sends no event.
                if (audio == null || audio.isVolumeFixed) return false
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0)
                sendEvent("mute_toggle"); true
            }
            "set_volume", "set_volume_percent" -> {
                val vp = playerCommand.volumePercent ?: return false
                if (audio == null || audio.isVolumeFixed) return false
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                if (max <= 0) return false
                // For example, 50 percent of a maximum of 15 is 7.5, which roundToInt makes 8; 150
                // percent clamps to 100 and gives 15.
                val target = ((vp.coerceIn(0, 100) / 100f) * max).roundToInt()
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, target.coerceIn(0, max), 0)
                sendEvent("set_volume"); true
            }
            "volume_up" -> {
                if (audio == null || audio.isVolumeFixed) return false
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
                sendEvent("volume_up"); true
            }
            "volume_down" -> {
                if (audio == null || audio.isVolumeFixed) return false
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
                sendEvent("volume_down"); true
            }
            "switch_playback_group", "switch_line" -> switchLine(playerCommand.lineId)
            "previous_playback_group" -> switchLineByOffset(-1)
            "next_playback_group" -> switchLineByOffset(1)
            "previous_line" -> switchLineByOffset(-1)
            "next_line" -> switchLineByOffset(1)
            "switch_episode", "play_episode" -> switchEpisode(playerCommand.episodeId, playerCommand.episodeIndex)
            "previous_episode" -> switchEpisodeByOffset(-1)
            "next_episode" -> switchEpisodeByOffset(1)
            "mute_on" -> setMuted(true)
            "mute_off" -> setMuted(false)
            else -> false
        }
    }

    /**
     * The snapshot is built on the calling thread at call time; runOnUiThread runs the update
     * immediately when already on the UI thread and posts it otherwise.
     */
    fun sendEvent(reason: String) {
        val snapshot = buildState(reason)
        activity.runOnUiThread { activity.updateWebState(snapshot) }
    }

    /**
     * Reloads the current source at the current position, which is clamped to at least zero,
     * keeping speed. The source is chosen in order: current line with a URL, current episode with
     * a URL, the playlist URL. Headers follow the same source, fall back to fallbackHeaders when
     * empty, and then to the playlist's headers.
     */
    fun retry(): Boolean {
        val command = playlist ?: return false
        retryCount = 0
        failedSources.clear()
        errorMessage = null
        val position = max(0L, player.getCurrentPosition())
        val line = findCurrentLine()?.takeIf { !it.url.isNullOrBlank() }
        // An episode is considered only when no usable line exists.
        val episode = if (line == null) findCurrentEpisode()?.takeIf { !it.url.isNullOrBlank() } else null
        val source = line?.url ?: episode?.url ?: command.url
        // A null kind reaches loadMedia as an empty string, so the URL path decides between HLS
        // and progressive.
        val sourceName = when {
            line != null -> line.urlKind
            episode != null -> episode.urlKind
            else -> currentSourceName
        }
        val headers = when {
            line != null -> line.headers as Map<String, String>
            episode != null -> episode.headers
            else -> fallbackHeaders
        }.ifEmpty { fallbackHeaders.takeIf { it.isNotEmpty() } ?: command.headers }
        currentSourceName = sourceName
        fallbackHeaders = headers
        loadMedia(source, sourceName.orEmpty(), headers, command.title, position, player.getPlaybackParameters().speed, resetCounters = false)
        sendEvent("manual_retry")
        return true
    }

    fun seekRelative(seconds: Long) {
        // Integer division truncates, so 12999 ms plus 10 seconds seeks to 22 seconds; a negative
        // result is clamped to zero by seekTo.
        seekTo((player.getCurrentPosition() / 1000L) + seconds)
    }

    fun seekTo(seconds: Long) {
        val p = player
        // Durations that are unset or not positive give no upper bound for the seek.
        val duration = p.getDuration().takeIf { it > 0 && it != TIME_UNSET }
        val target = (if (seconds < 0) 0L else seconds) * 1000L
        // For example, 500 seconds against a 300000 ms duration becomes 500000 ms, capped at
        // 300000.
        p.seekTo(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, if (duration != null) min(target, duration) else target)
        sendEvent("seek")
    }

    fun setMuted(muted: Boolean): Boolean {
        val audio = audioManager
        if (audio == null || audio.isVolumeFixed) return false
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        sendEvent(if (muted) "mute" else "unmute")
        return true
    }

    /**
     * Status is chosen in priority order, so an error reports "failed" even while playing. An idle
     * player that still has a playlist falls through to "ready", since it is neither playing nor
     * in STATE_READY.
     */
    fun buildState(reason: String): PlayerSnapshot {
        val p = player
        val duration = p.getDuration().takeIf { it > 0 && it != TIME_UNSET }
        val command = playlist
        // Gives -1 when there is no playlist or list, or when the current id is null or not found.
        val episodeIndex = command?.episodes?.indexOfFirst { it.id == currentEpisodeId } ?: -1
        val lineIndex = command?.lineOptions?.indexOfFirst { it.id == currentLineId } ?: -1
        val status = when {
            errorMessage != null -> "failed"
            p.getPlaybackState() == STATE_BUFFERING -> "buffering"
            p.getPlaybackState() == STATE_ENDED -> "ended"
            p.getPlaybackState() == STATE_IDLE && playlist == null -> "idle"
            p.isPlaying() -> "playing"
            p.getPlaybackState() == STATE_READY -> "paused"
            else -> "ready"
        }
        val title = command?.title
        val variantId = command?.variantId
        val episodeId = currentEpisodeId
        val episodeLabel = findCurrentEpisode()?.label ?: command?.episodeLabel
        val lineId = currentLineId
        // The numbered label is used only when the current line is found but has no label, so
        // index 2 gets the suffix 3; a line id not in the list is shown as the raw id.
        val lineLabel = findCurrentLine()?.label ?: if (lineIndex >= 0) "线路${lineIndex + 1}" else currentLineId
        // Milliseconds are truncated to whole seconds.
        val position = max(0L, p.getCurrentPosition() / 1000L)
        val duration2 = duration?.div(1000L)
        val rate = p.getPlaybackParameters().speed
        val audio = audioManager
        // For example, volume 7 of a maximum of 15 gives 46.67, which rounds to 47; a maximum of 0
        // or a missing audio manager gives null.
        val volume = audio?.let {
            val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (max > 0) (it.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, max).toFloat() / max * 100).roundToInt().coerceIn(0, 100) else null
        }
        val muted = audio?.isStreamMute(AudioManager.STREAM_MUSIC)
        val volumeFixed = audio?.isVolumeFixed == true
        val buffer = if (!p.isCommandAvailable(COMMAND_GET_CURRENT_MEDIA_ITEM)) 0 else {
            val buffered = p.getBufferedPosition()
            // The raw duration is read again here; a zero duration reports 100. For example, 30000
            // ms buffered of 120000 ms gives 3000000 divided by 120000, which is 25.
            val duration = p.getDuration()
            if (buffered == TIME_UNSET || duration == TIME_UNSET) 0 else if (duration == 0L) 100 else {
                // Falls back to a coarser division when the multiplication saturates.
                val scaled = LongMath.saturatedMultiply(buffered, 100L)
                Util.constrainValue(
                    Ints.saturatedCast(if (scaled != Long.MAX_VALUE && scaled != Long.MIN_VALUE) scaled / duration else buffered / (duration / 100L)),
                    0, 100
                )
            }
        }
        val error = errorMessage
        // An earlier page counts too: index 0 with an episode offset of 160 still has a previous
        // episode.
        val hasEpisodePrevious = episodeIndex > 0 || (command?.episodeOffset ?: 0) > 0
        // Requires the current episode to be found; the last episode in the list still has a next
        // one when episodeHasMore is true.
        val hasEpisodeNext = command != null && episodeIndex >= 0 && (
            episodeIndex < (command.episodes?.size ?: 0) - 1 || command.episodeHasMore == true
        )
        val hasLineSwitch = (command?.lineOptions ?: emptyList()).size > 1
        val hasLinePrevious = (command?.lineOptions ?: emptyList()).size > 1
        // The snapshot carries at most 160 episodes and 32 lines, and the limit defaults to 160
        // when missing or not positive.
        val episodes = (command?.episodes ?: emptyList()).take(160)
        val lines = (command?.lineOptions ?: emptyList()).take(32)
        val episodeOffset = command?.episodeOffset ?: 0
        val episodeLimit = command?.episodeLimit?.takeIf { it > 0 } ?: 160
        val episodeTotal = command?.episodeTotal
        val episodeHasMore = command?.episodeHasMore
        return PlayerSnapshot(
            status, reason, title, variantId, episodeId, episodeLabel, lineId, lineLabel,
            position, duration2, rate, volume, muted, volumeFixed, buffer, error,
            hasEpisodePrevious, hasEpisodeNext, hasLineSwitch, hasLinePrevious,
            episodes, lines, episodeOffset, episodeLimit, episodeTotal, episodeHasMore,
            System.currentTimeMillis()
        )
    }

    /**
     * Clamps rather than wraps. With 10 episodes, offset +1 from index 9 stays at 9 and returns
     * false. An unknown current episode counts as index 0, so offset -1 returns false and offset
     * +1 picks index 1.
     */
    fun switchEpisodeByOffset(offset: Int): Boolean {
        val command = playlist ?: return false
        val episodes = command.episodes ?: return false
        if (episodes.isEmpty()) return false
        val current = episodes.indexOfFirst { it.id == currentEpisodeId }.let { if (it < 0) 0 else it }
        val next = (current + offset).coerceIn(0, episodes.size - 1)
        if (next == current) return false
        return switchEpisode(episodes[next].id, null)
    }

    /**
     * Wraps around. With 3 lines, offset -1 from index 0 gives (-1 % 3 + 3) % 3, which is 2; fewer
     * than two lines returns false.
     */
    fun switchLineByOffset(offset: Int): Boolean {
        val command = playlist ?: return false
        val lines = command.lineOptions ?: return false
        if (lines.size < 2) return false
        val current = lines.indexOfFirst { it.id == currentLineId }.let { if (it < 0) 0 else it }
        val next = ((current + offset) % lines.size + lines.size) % lines.size
        return switchLine(lines[next].id)
    }

    /**
     * A non-blank id takes precedence, and an id with no match returns false even when an index is
     * given. The index matches each episode's index field, not its list position. Playback
     * restarts from zero, the current line id is kept, and the old media stays bound until it is
     * replaced.
     */
    fun switchEpisode(episodeId: String?, episodeIndex: Int?): Boolean {
        val command = playlist ?: return false
        val episodes = command.episodes ?: return false
        val episode = when {
            !episodeId.isNullOrBlank() -> episodes.firstOrNull { it.id == episodeId }
            episodeIndex != null -> episodes.firstOrNull { it.index == episodeIndex }
            else -> null
        } ?: return false
        val source = episode.url ?: return false
        val sourceName = episode.urlKind
        currentEpisodeId = episode.id
        currentSourceName = sourceName
        // Episode headers are used when non-empty, otherwise the playlist's headers.
        fallbackHeaders = episode.headers.ifEmpty { playlist?.headers ?: emptyMap() }
        loadMedia(source, sourceName.orEmpty(), fallbackHeaders, command.title, 0L, player.getPlaybackParameters().speed, rebind = false)
        sendEvent("switch_episode")
        return true
    }

    /**
     * Keeps the current position and speed, stops the old media first, resets the counters and
     * leaves the current episode id unchanged. A blank id, an unknown id or a line without a URL
     * returns false.
     */
    fun switchLine(lineId: String?): Boolean {
        if (lineId.isNullOrBlank()) return false
        val command = playlist ?: return false
        val line = command.lineOptions?.firstOrNull { it.id == lineId } ?: return false
        val source = line.url ?: return false
        val sourceName = line.urlKind
        val position = max(0L, player.getCurrentPosition())
        currentLineId = line.id
        currentSourceName = sourceName
        fallbackHeaders = (line.headers as Map<String, String>).ifEmpty { playlist?.headers ?: emptyMap() }
        loadMedia(source, sourceName.orEmpty(), fallbackHeaders, command.title, position, player.getPlaybackParameters().speed)
        sendEvent("switch_line")
        return true
    }

    companion object {
        val IMAGE_EXTENSIONS = setOf(".png", ".jpg", ".jpeg")
        val PLAYBACK_SPEEDS = floatArrayOf(0.75f, 1f, 1.25f, 1.5f, 2f)

        /**
         * Equals Long.MIN_VALUE + 1, the value Media3 uses for an unset time.
         */
        private const val TIME_UNSET = -9223372036854775807L
        /**
         * The state values follow Media3's Player states, which buildState and handleCommand
         * compare against getPlaybackState.
         */
        private const val STATE_IDLE = 1
        private const val STATE_BUFFERING = 2
        private const val STATE_READY = 3
        private const val STATE_ENDED = 4
        private const val COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5
        private const val COMMAND_GET_CURRENT_MEDIA_ITEM = 16
    }
}
