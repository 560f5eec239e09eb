package com.aimovie.tv

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import app.bridge.ActivityCallbacks
import app.cast.ApplyLine
import app.cast.CommandResult
import app.cast.Kind
import app.cast.NotHandled
import app.cast.PlayerCommand
import app.cast.PlayerSnapshot
import app.cast.Reject
import app.cast.Request
import app.cast.RequestEpisodePage
import app.device.DeviceStore
import app.picker.FocusArea
import app.picker.GridBackgroundView
import app.picker.PairingOverlay
import app.picker.PanelMode
import app.picker.PlaybackOverlay
import app.picker.ToastView
import app.playback.PlaybackManager
import app.playback2.PairedOverlayState
import app.playback2.PlaybackRefreshTask
import app.player.PlayerController
import app.receiver.ConnectionState
import app.receiver.ReceiverConfig
import app.receiver.ReceiverConnection
import app.task.DispatchRunnable
import app.task.TaskRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The start: builds the screen in code, connects to the cast server and routes what comes back.
 */
class MainActivity : Activity() {
    lateinit var chrome: PlaybackOverlay
    lateinit var pairingOverlay: PairingOverlay
    lateinit var connectionStatus: ToastView
    lateinit var playbackController: PlayerController
    lateinit var commandFactory: PlaybackManager
    lateinit var deviceStore: DeviceStore
    lateinit var castClient: ReceiverConnection
    var pairingInfo: PairedOverlayState? = null
    // Retry key (variant|episode|line) and the retries made for it; see PlaybackRefreshTask.
    var pendingUrl: String? = null
    var pendingIndex: Int = 0
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playbackController = PlayerController(this, this)
        commandFactory = PlaybackManager(4)
        deviceStore = DeviceStore(this)
        val root = FrameLayout(this)
        root.addView(GridBackgroundView(this), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val playerView = PlayerView(this)
        playerView.player = playbackController.player
        root.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        chrome = PlaybackOverlay(this)
        chrome.setCallbacks(ActivityCallbacks(this))
        root.addView(chrome, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        pairingOverlay = PairingOverlay(this)
        root.addView(pairingOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        connectionStatus = ToastView(this)
        root.addView(connectionStatus, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        setContentView(root)
        val urls = (intent.getStringExtra("cast_server_urls") ?: "ws://cast-server.local/ws/receiver")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        castClient = ReceiverConnection(ReceiverConfig(urls), deviceStore, scope, this)
        castClient.closed = false
        castClient.connect(ConnectionState.Connecting, false)
    }

    override fun onDestroy() {
        castClient.closed = true
        scope.cancel()
        castClient.socket?.close(1000, "receiver closed")
        super.onDestroy()
    }

    /** Returns false only for NotHandled, which is left to the player controller. */
    fun handleCommandResult(result: CommandResult): Boolean {
        when (result) {
            is ApplyLine -> {
                val ok = playbackController.switchLine(result.lineId)
                ReceiverConnection.sendAck(castClient, result.commandId, ok, if (ok) "line_applied" else "line_not_available")
                castClient.sendPlayerState(playbackController.buildState("line"), true)
            }
            is Reject -> ReceiverConnection.sendAck(castClient, result.commandId, false, result.status)
            is Request -> {
                val sent = if (result.kind == Kind.Session) {
                    castClient.requestPlaybackSession(result.intent)
                } else {
                    castClient.requestPlaybackSource(result.intent)
                }
                chrome.bind(playbackController.buildState(result.loadingReason).asLoading(), false)
                if (!sent) {
                    connectionStatus.showResumeFailed(playbackController.isPlaying())
                }
            }
            is RequestEpisodePage -> castClient.requestEpisodePage(result.offset, result.limit, result.variantId, result.requestId)
            NotHandled -> return false
        }
        return true
    }

    fun onConnectionState(state: ConnectionState) {
        TaskRunnable(this, 17, state).run()
    }

    fun updateWebState(snapshot: PlayerSnapshot) {
        PlaybackRefreshTask(snapshot, this, 0).run()
    }

    fun reportProtocolError(code: String, message: String?) {
        DispatchRunnable(this, code, message ?: "", 3).run()
    }

    fun postStatus(reason: String) {
        castClient.sendPlayerState(playbackController.buildState(reason), true)
    }

    fun showPairedState() {
        pairingOverlay.visibility = View.VISIBLE
        pairingInfo?.let { pairingOverlay.showPaired(it) }
    }

    /**
     * The remote, as the overlay's hints say: OK plays or pauses, or picks the selected row of an
     * open panel; ←/→ seek ten seconds, move through the panel, or switch panels on its tabs; ↑ opens
     * the episodes and ↓ the lines, or move a row (↓ leaves the tabs for the rows); menu cycles the
     * panels; play/pause toggles; back closes a panel.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val panelOpen = chrome.panelMode != PanelMode.NONE
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (panelOpen) chrome.moveColumn(-1) else chrome.openPanel(PanelMode.EPISODES)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (panelOpen) {
                chrome.focusArea = FocusArea.CONTENT
                chrome.moveColumn(1)
            } else {
                chrome.openPanel(PanelMode.LINES)
            }
            KeyEvent.KEYCODE_BACK -> if (panelOpen) chrome.hide() else return super.onKeyDown(keyCode, event)
            !in PlaybackOverlay.HANDLED_KEY_CODES -> return super.onKeyDown(keyCode, event)
            KeyEvent.KEYCODE_MENU -> chrome.cyclePanel(1)
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val step = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                when {
                    !panelOpen -> playerCommand("seek_relative", 10L * step)
                    chrome.focusArea == FocusArea.TABS -> chrome.cyclePanel(step)
                    else -> chrome.moveSelection(step)
                }
            }
            else -> if (panelOpen && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                chrome.items.getOrNull(chrome.selectedIndex)?.let(chrome::bindItem)
            } else {
                playerCommand(if (playbackController.isPlaying()) "pause" else "play")
            }
        }
        return true
    }

    private fun playerCommand(command: String, seconds: Long? = null) {
        playbackController.handleCommand(
            PlayerCommand(PlaybackManager.generateId("key"), command, seconds, null, null, null, null, null, null, null, null, null),
        )
    }

    companion object {
        val INITIAL_STATE = ConnectionState.Waiting
    }
}
