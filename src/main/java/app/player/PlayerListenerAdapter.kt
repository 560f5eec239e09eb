/*
 * Routes Media3 player callbacks to one of two targets, chosen by kind. For kind 0 the target is
 * cast to PlayerController, and only four callbacks do work: playback-parameter changes, errors,
 * is-playing changes and playback-state changes, each of which calls sendEvent with a short name.
 * For any other kind the target is cast to CallbackTask, and only onEvents does work, refreshing
 * the task's four command states. Errors also store a bounded message on the controller. While the
 * controller has a playlist, an error also schedules up to three delayed retries through its main
 * handler. Each handler does its own cast of target, so a target of the wrong type fails only when
 * a handler that uses it runs.
 */
package app.player

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import app.task.TaskRunnable
import u.a1_2
import u.e1_2
import u.f0_2
import x.CallbackTask

// kind 0 reports player events to a PlayerController; any other kind refreshes a CallbackTask.
class PlayerListenerAdapter(val kind: Int, val target: Any?) : Player.Listener {
    override fun a(format: e1_2?) {
        when (kind) {
            // For kind 0 this callback is ignored. For other kinds every callback except onEvents is a
            // no-op.
            0 -> { return }
            else -> {}
        }
    }
    /**
     * Like most callbacks here, this one does nothing for any kind, because both branches return
     * without work.
     */
    override fun b(state: Int) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun c(info: f0_2?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun d(state: Int) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun e(metadata: MediaMetadata?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    /**
     * The events argument is never read, so every batch triggers the same refresh, including a
     * null one.
     */
    override fun onEvents(events: Player.Events?) {
        when (kind) {
            0 -> { return }
            else -> {
            // This cast throws ClassCastException if a non-zero kind was given a target that is
            // not a CallbackTask; the PlayerController casts under kind 0 fail the same way.
            val task = this.target as CallbackTask
            val firstCommandState = task.firstCommandState
            firstCommandState.refresh()
            val secondCommandState = task.secondCommandState
            secondCommandState.refresh()
            val thirdCommandState = task.thirdCommandState
            thirdCommandState.refresh()
            val fourthCommandState = task.fourthCommandState
            fourthCommandState.refresh()
            return
            }
        }
    }
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onTracksChanged(tracks: Tracks?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun j(state: Int) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onIsLoadingChanged(isLoading: Boolean) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onRenderedFirstFrame() {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun m(enabled: Boolean) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    /**
     * There are two onCues overloads, one taking a raw list and one taking a CueGroup, and both do
     * nothing for every kind.
     */
    override fun onCues(cues: List<*>?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun o(reason: Int, flag: Boolean) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun x(flag: Boolean) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    /**
     * Only kind 0 reacts, reporting any speed or pitch change as the event "rate"; the new
     * parameters themselves are not forwarded.
     */
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        when (kind) {
            0 -> {
                (this.target as PlayerController).sendEvent("rate")
                return
            }
            else -> {}
        }
    }
    override fun onPlayerErrorChanged(error: PlaybackException?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onPositionDiscontinuity(reason: Int, oldPosition: Player.PositionInfo?, newPosition: Player.PositionInfo?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        when (kind) {
            0 -> {
            // The text "<code name>: <message>" is built and stored before "error" is sent, so the
            // message is already set when that event goes out.
            val controller = this.target as PlayerController
            val sb = StringBuilder()
            val code = error.errorCode
            // Maps the error code to its constant name. Unlisted codes of 1000000 or more become
            // "custom error code", and anything else becomes "invalid error code". For example,
            // 2001 gives ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, 1000005 gives custom error code,
            // and 42 gives invalid error code.
            val codeName = when (code) {
                -100 -> "ERROR_CODE_DISCONNECTED"
                -109 -> "ERROR_CODE_END_OF_PLAYLIST"
                -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
                -6 -> "ERROR_CODE_NOT_SUPPORTED"
                -4 -> "ERROR_CODE_PERMISSION_DENIED"
                -3 -> "ERROR_CODE_BAD_VALUE"
                -2 -> "ERROR_CODE_INVALID_STATE"
                1000 -> "ERROR_CODE_UNSPECIFIED"
                1001 -> "ERROR_CODE_REMOTE_ERROR"
                1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                1003 -> "ERROR_CODE_TIMEOUT"
                1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
                2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                4003 -> "ERROR_CODE_DECODING_FAILED"
                4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                -108 -> "ERROR_CODE_SETUP_REQUIRED"
                -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED"
                7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                else -> if (code >= 1000000) {
            "custom error code"
            } else "invalid error code"
            }
            sb.append(codeName)
            sb.append(": ")
            val message = error.message
            // A null message leaves only the name and the separator, for example
            // "ERROR_CODE_TIMEOUT: ".
            sb.append(message ?: "")
            val text = sb.toString()
            // take keeps at most the first 240 characters, so a long message is cut rather than
            // rejected, and shorter text passes through unchanged.
            val truncated = text.take(240)
            controller.errorMessage = truncated
            controller.sendEvent("error")
            val playlist = controller.playlist
            // With no playlist the error is only reported, and no retry is scheduled.
            if (playlist != null) {
                // Retry at most three times, waiting longer before each attempt.
                val count = controller.retryCount
                // retryCount is not reset here, so while it stays at 3 or more, later errors
                // schedule nothing.
                if (count < 3) {
                    val nextCount = count + 1
                    controller.retryCount = nextCount
                    // The delay grows with each attempt: 700 for the first retry, 1600 for the
                    // second and 2800 for the third, which the else branch covers.
                    val delay = when (nextCount) {
                        1 -> 700L
                        2 -> 1600L
                        else -> 2800L
                    }
                    val handler = controller.mainHandler
                    // The runnable is given the controller, the selector 19 and the playlist read
                    // at error time, so it holds that same object even if the controller's
                    // playlist changes before the delay ends.
                    val r = TaskRunnable(controller, 19, playlist)
                    handler.postDelayed(r, delay)
                }
            }
            return
            }
            else -> {}
        }
    }
    override fun onCues(cueGroup: CueGroup?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun s(state: Int) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun p(reason: Int, flag: Boolean) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    /**
     * Starting to play clears any stored error message, while stopping keeps it; "playing" is sent
     * in both cases, after the clear.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        when (kind) {
            0 -> {
                val playerController = this.target as PlayerController
                if (isPlaying) {
                    playerController.errorMessage = null
                }
                playerController.sendEvent("playing")
                return
            }
            else -> {}
        }
    }
    override fun q(host: a1_2?) {
        when (kind) {
            0 -> { return }
            else -> {}
        }
    }
    override fun onPlaybackStateChanged(state: Int) {
        when (kind) {
            0 -> {
                val playerController = this.target as PlayerController
                // States 2, 3 and 4 (buffering, ready and ended in Media3) clear the error, but a
                // move to idle (1) keeps it. The "state" event is sent for every state, after any
                // clear.
                if (state == 2 || state == 3 || state == 4) {
                    playerController.errorMessage = null
                }
                playerController.sendEvent("state")
                return
            }
            else -> {}
        }
    }
}
