/*
 * Keeps one receiver WebSocket open to a rotating list of server URLs and sends the receiver's
 * JSON messages over it. connect() builds a request with device headers and stores the new socket
 * under this object's lock. SocketListener reports open, close and failure back, and
 * scheduleReconnect() moves to the next URL and relaunches connect() on the scope after a delay.
 * The closed flag gates connect() and sendHelloAfter(), and it decides whether the listener
 * reconnects. All outgoing messages go through send(), which returns false when no socket is held
 * or the frame is refused.
 */
package app.receiver

import app.cast.CastIntent
import app.cast.PlaybackParser
import app.cast.PlayerSnapshot
import app.device.DeviceStore
import app.network.UrlRotation
import com.aimovie.tv.MainActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

class ReceiverConnection(
  val config: ReceiverConfig,
  val deviceStore: DeviceStore,
  val scope: CoroutineScope,
  val activity: MainActivity
) {
  /**
   * A read timeout of 0 turns it off, so an idle socket stays open. The 20-second ping keeps it
   * alive and lets OkHttp detect a dead peer, which then arrives as onFailure.
   */
  val client = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.SECONDS)
    .pingInterval(20, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  // Reads wait while connect() stores a new socket, so its callbacks never take it for a replaced one.
  var socket: WebSocket? = null
    get() = synchronized(this) { field }
  /**
   * Holds the delayed connect() launched by scheduleReconnect(). It is cancelled before a new one
   * is launched, so only one waits at a time.
   */
  var reconnectJob: Job? = null
  /**
   * Cancelled by cancelPending(). sendHelloAfter() clears it itself once its delay has passed.
   */
  var pendingJob: Job? = null
  val urlRotation = UrlRotation(config.urls)
  /**
   * Exponent for the backoff after a full cycle of failed URLs. SocketListener.onOpen resets it to
   * 0.
   */
  var retryCount = 0
  /**
   * Starts true, so connect() and any scheduled reconnect return at once until something sets it
   * to false.
   */
  var closed = true
  /**
   * Gives each player.state message a rising number. It is not reset on reconnect.
   */
  var eventSeq = 0L

  /**
   * fromUser is handed to the listener, which sends it as resetPairing in the hello once the
   * socket opens.
   */
  fun connect(state: ConnectionState, fromUser: Boolean) {
    if (closed) {
      return
    }
    activity.runOnUiThread { activity.onConnectionState(state) }
    val request = Request.Builder()
      .url(urlRotation.urls[urlRotation.index])
      .header("x-ai-movie-role", "receiver")
      .header("x-ai-movie-device-id", deviceStore.deviceId())
      .header("x-ai-movie-app-version", "0.1.6")
      .apply {
        // The token header is added only when the device store holds a token, so a device without
        // one connects without it.
        val token = deviceStore.receiverToken()
        if (token != null) {
          header("x-ai-movie-receiver-token", token)
        }
      }
      .build()
    synchronized(this) {
      socket = client.newWebSocket(request, SocketListener(this@ReceiverConnection, fromUser))
    }
  }

  /**
   * Sends the same hello as onOpen, but with resetPairing false. A failed send counts as a URL
   * failure and reconnects.
   */
  suspend fun sendHelloAfter(delayMillis: Long) {
    delay(delayMillis)
    pendingJob = null
    if (closed) {
      return
    }
    val message = PlaybackParser.buildHelloMessage(
      appInstallId = deviceStore.deviceId(),
      deviceName = deviceStore.deviceName(),
      deviceModel = deviceStore.platform(),
      receiverSessionToken = deviceStore.receiverToken(),
      resetPairing = false
    )
    if (socket?.send(message) != true) {
      scheduleReconnect()
    }
  }

  fun scheduleReconnect() {
    cancelPending()
    reconnectJob?.cancel()
    // Move on to the next URL; a full cycle of failures triggers exponential backoff.
    urlRotation.failedAttempts += 1
    urlRotation.index = (urlRotation.index + 1) % urlRotation.urls.size
    // With three URLs, the first two consecutive failures retry the next URL after 250 ms. The
    // third sets allFailed, resets the count and uses backoff.
    val allFailed = urlRotation.failedAttempts >= urlRotation.urls.size
    if (allFailed) {
      urlRotation.failedAttempts = 0
    }
    val delayMs = if (allFailed) {
      // retryCount values 0 to 4 give 1, 2, 4, 8 and 16 seconds. From 5 on, the shift stays at 5
      // (32 s), and the cap holds it at 30 s.
      minOf(30000L, (1 shl minOf(retryCount, 5)) * 1000L).also { retryCount += 1 }
    } else {
      250L
    }
    activity.runOnUiThread { activity.onConnectionState(ConnectionState.Reconnecting) }
    reconnectJob = scope.launch {
      delay(delayMs)
      connect(ConnectionState.Reconnecting, false)
    }
  }

  fun send(message: String): Boolean = socket?.send(message) ?: false

  /**
   * Optional fields are left out when null rather than sent as JSON null. forceOptions adds the
   * reason, the line and episode lists and the pagination. Without it, only the status fields go
   * out.
   */
  fun sendPlayerState(snapshot: PlayerSnapshot, forceOptions: Boolean) {
    eventSeq += 1
    val message = buildJsonObject {
      put("type", "player.state")
      put("event_seq", eventSeq)
      put("payload", buildJsonObject {
        put("status", snapshot.state)
        snapshot.variantId?.let { put("variant_id", it) }
        snapshot.episodeId?.let { put("episode_id", it) }
        snapshot.lineId?.let { put("line_id", it) }
        put("position_seconds", snapshot.positionSeconds)
        snapshot.durationSeconds?.let { put("duration_seconds", it.toLong()) }
        put("playback_rate", snapshot.playbackRate)
        snapshot.volumePercent?.let { put("volume_percent", it.toInt()) }
        snapshot.muted?.let { put("muted", it) }
        if (snapshot.volumeFixed) put("volume_fixed", true)
        put("buffered_percent", snapshot.bufferedPercent)
        put("can_previous_episode", snapshot.canPreviousEpisode)
        put("can_next_episode", snapshot.canNextEpisode)
        put("can_previous_line", snapshot.canPreviousLine)
        put("can_next_line", snapshot.canNextLine)
        snapshot.error?.let { put("error", it) }
        put("updated_at", snapshot.updatedAtEpochMs)
        snapshot.title?.let { put("title", it) }
        snapshot.episodeLabel?.let { put("episode_label", it) }
        snapshot.lineLabel?.let { put("line_label", it) }
        if (forceOptions) {
          put("reason", snapshot.reason)
          put("line_options", buildJsonArray {
            // Sends at most 16 lines. A missing label becomes a fixed prefix plus the one-based
            // index, so the third option gets 3.
            snapshot.lineOptions.take(16).forEachIndexed { index, option ->
              add(buildJsonObject {
                put("id", option.id)
                put("label", option.label ?: "线路${index + 1}")
                put("url_kind", option.urlKind)
                put("selected", option.id == snapshot.lineId)
              })
            }
          })
          put("episodes", buildJsonArray {
            // Sends at most 50 episodes. returned_count below reports the full size of
            // snapshot.episodes, not the length of this array.
            snapshot.episodes.take(50).forEach { episode ->
              add(buildJsonObject {
                put("id", episode.id)
                episode.token?.let { put("token", it) }
                put("label", episode.label)
                put("index", episode.index)
                put("selected", episode.id == snapshot.episodeId)
              })
            }
          })
          put("episode_pagination", buildJsonObject {
            put("offset", snapshot.episodeOffset)
            put("limit", snapshot.episodeLimit)
            put("returned_count", snapshot.episodes.size)
            snapshot.episodeTotal?.let { put("total_count", it.toInt()) }
            snapshot.episodeHasMore?.let { put("has_more", it) }
          })
        }
      })
    }
    send(PlaybackParser.toJsonString(message))
  }

  fun requestPlaybackSession(intent: CastIntent): Boolean {
    val message = buildJsonObject {
      put("type", "receiver.playback_session_request")
      (intent.commandId ?: intent.requestId)?.let { put("request_id", it) }
      deviceStore.receiverToken()?.let { put("receiver_session_token", it) }
      put("variant_id", intent.variantId)
      intent.episode?.let { put("episode", it) }
      intent.episodeToken?.let { put("episode_token", it) }
      intent.line?.let { put("line", it) }
      // Without explicit values, this asks for the first page of 50 episodes.
      put("episode_limit", intent.episodeLimit ?: 50)
      put("episode_offset", intent.episodeOffset ?: 0)
    }
    return send(PlaybackParser.toJsonString(message))
  }

  fun requestEpisodePage(offset: Int, limit: Int, variantId: String, requestId: String): Boolean {
    val message = buildJsonObject {
      put("type", "receiver.episode_page_request")
      put("request_id", requestId)
      deviceStore.receiverToken()?.let { put("receiver_session_token", it) }
      put("variant_id", variantId)
      put("episode_limit", limit)
      // A negative offset is sent as 0. The limit is passed unchanged.
      put("episode_offset", offset.coerceAtLeast(0))
    }
    return send(PlaybackParser.toJsonString(message))
  }

  fun requestPlaybackSource(intent: CastIntent): Boolean {
    // Without a non-blank episode token, nothing is sent and false is returned.
    val token = intent.episodeToken?.takeIf { it.isNotBlank() } ?: return false
    val message = buildJsonObject {
      put("type", "receiver.playback_source_request")
      (intent.commandId ?: intent.requestId)?.let { put("request_id", it) }
      deviceStore.receiverToken()?.let { put("receiver_session_token", it) }
      put("variant_id", intent.variantId)
      intent.episode?.let { put("episode", it) }
      put("episode_token", token)
      intent.line?.let { put("line", it) }
    }
    return send(PlaybackParser.toJsonString(message))
  }

  fun cancelPending() {
    pendingJob?.cancel()
    pendingJob = null
  }

  companion object {
    /**
     * error_code repeats status only when ok is false. ack_at is the local wall clock in
     * milliseconds.
     */
    fun sendAck(
      connection: ReceiverConnection,
      commandId: String?,
      ok: Boolean,
      status: String
    ) {
      val message = buildJsonObject {
        put("type", "player.ack")
        commandId?.let { put("command_id", it) }
        put("ok", ok)
        put("status", status)
        if (!ok) put("error_code", status)
        put("ack_at", System.currentTimeMillis())
      }
      connection.send(PlaybackParser.toJsonString(message))
    }
  }
}
