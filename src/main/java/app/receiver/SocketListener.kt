/*
 * Receives OkHttp callbacks for one socket created by ReceiverConnection.connect() and ignores any
 * socket that is no longer the connection's current one. On open, it resets the backoff counters,
 * reports Connected and sends the hello. Text frames are parsed and handed to the UI thread as a
 * TaskRunnable. Close or failure of the current socket clears it and schedules a reconnect unless
 * the connection is closed.
 */
package app.receiver

import app.cast.PlaybackParser
import app.task.TaskRunnable
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SocketListener(
  val connection: ReceiverConnection,
  val fromUser: Boolean
) : WebSocketListener() {
  override fun onOpen(webSocket: WebSocket, response: Response) {
    // A newer connection has replaced this socket; drop it.
    if (connection.socket !== webSocket) {
      webSocket.close(1000, "stale receiver connection")
      return
    }
    // A successful open ends both the URL failure count and the backoff, so the next failure
    // starts again at 250 ms.
    connection.retryCount = 0
    connection.urlRotation.failedAttempts = 0
    connection.activity.runOnUiThread { connection.activity.onConnectionState(ConnectionState.Connected) }
    val message = PlaybackParser.buildHelloMessage(
      appInstallId = connection.deviceStore.deviceId(),
      deviceName = connection.deviceStore.deviceName(),
      deviceModel = connection.deviceStore.platform(),
      receiverSessionToken = connection.deviceStore.receiverToken(),
      resetPairing = fromUser
    )
    webSocket.send(message)
  }

  override fun onMessage(webSocket: WebSocket, text: String) {
    // Messages from a replaced socket are dropped.
    if (connection.socket !== webSocket) {
      return
    }
    val command = PlaybackParser.parseMessage(text)
    // Parsing runs on the OkHttp thread, and the resulting command runs on the UI thread.
    connection.activity.runOnUiThread(TaskRunnable(command, 18, connection.activity))
  }

  // Answers the server's close, so that onClosed follows and the connection is retried.
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    webSocket.close(code, null)
  }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    // Only the current socket clears the field. A stale socket that closes late therefore cannot
    // drop the new one or start an extra reconnect.
    if (connection.socket === webSocket) {
      connection.socket = null
      if (!connection.closed) {
        connection.scheduleReconnect()
      }
    }
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    if (connection.socket === webSocket) {
      connection.socket = null
      if (!connection.closed) {
        connection.scheduleReconnect()
      }
    }
  }
}
