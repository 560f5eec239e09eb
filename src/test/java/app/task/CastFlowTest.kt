/*
 * Drives a full MainActivity under Robolectric against a CastServer built with a small catalog and
 * media map. The test sends server messages as JSON text and asserts on the messages the receiver
 * sends back and on the pairing overlay. Messages from the receiver pile up in server.received,
 * and the seen cursor makes next() consume them in order, so each test reads an ordered
 * conversation. pumpUntil advances the main looper and sleeps between checks, so both main-thread
 * work and background network and player threads make progress. Every test begins after the
 * receiver has said hello and shows a pairing code.
 */
package app.task

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import castserver.CastServer
import castserver.CastServer.Companion.str
import com.aimovie.tv.MainActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity against the cast-server stand-in: pairing, casting, remote commands, episodes, errors. */
@RunWith(RobolectricTestRunner::class)
class CastFlowTest {
    /**
     * In the catalog, "v1" has 60 episodes, a per-variant header and two HLS lines: l1 with an
     * {episode} URL template and l2 marked resolved. "blank" has a line with no URL, and "gone"
     * points at an MP4 path that is absent from the media map.
     */
    private val server = CastServer(
        Json.parseToJsonElement(
            """{"catalog": {
                "v1": {"title": "剧一", "episode_count": 60, "headers": {"X-Bundle": "b1"}, "lines": [
                  {"id": "l1", "label": "A", "url": "/m/{episode}.m3u8", "url_kind": "hls"},
                  {"id": "l2", "label": "B", "url": "/m/b{episode}.m3u8", "url_kind": "hls", "resolved": true}]},
                "blank": {"title": "空", "episode_count": 1, "lines": [{"id": "l1", "url_kind": "hls"}]},
                "gone": {"title": "无", "episode_count": 1, "lines": [{"id": "l1", "url": "/missing.mp4", "url_kind": "mp4"}]}},
               "media": {"/m/1.m3u8": "png_ts_hls", "/m/2.m3u8": "png_ts_hls", "/m/b1.m3u8": "png_ts_hls"}}""",
        ).jsonObject,
    ).start()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Index into server.received of the first message that next() has not yet passed over.
     */
    private var seen = 0

    @Before
    fun start() {
        // The hello and a non-empty pairing code are awaited, so every test starts on the pairing
        // screen.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("cast_server_urls", server.wsUrl)).setup()
        next("receiver.hello")
        pumpUntil { activity.pairingOverlay.codeView.text.isNotEmpty() }
    }

    @After
    fun stop() {
        // The activity is destroyed first. Then the socket is closed with code 1000 and the server
        // is stopped.
        controller.destroy()
        server.socket?.close(1000, null)
        server.shutdown()
    }

    /**
     * Returns false on timeout rather than throwing. Callers either assert the result or, with
     * done always false, use it as a plain wait of timeoutMs. Each round idles the main looper 10
     * ms and sleeps 10 ms of real time.
     */
    private fun pumpUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return true
    }

    /** The next message of [type] (after the last one found) that passes [test]. */
    private fun next(type: String, test: (JsonObject) -> Boolean = { true }): JsonObject {
        var found: JsonObject? = null
        pumpUntil {
            // Scanning starts at seen, so a message sent before the previous match is never
            // returned. Non-matching messages between seen and the match are passed over for good.
            val index = (seen until server.received.size).firstOrNull { str(server.received[it], "type") == type && test(server.received[it]) }
            // seen moves one past the match, and the let yields non-null only when a match was
            // found, which ends the pump.
            index?.let { seen = it + 1; found = server.received[it] } != null
        }
        // Timing out without a match fails the test with the type in the message.
        return found ?: throw AssertionError("no $type")
    }

    /**
     * Counts messages by type from mark on, ignoring seen, so it also counts messages that next()
     * has passed over.
     */
    private fun sentSince(mark: Int, type: String) = server.received.drop(mark).count { str(it, "type") == type }

    private fun payload(m: JsonObject) = m["payload"]!!.jsonObject

    /**
     * Waits for the next player.state whose payload reason equals reason, when one is given, and
     * which also passes test. It returns the payload, not the whole message.
     */
    private fun state(reason: String? = null, test: (JsonObject) -> Boolean = { true }) =
        payload(next("player.state") { (reason == null || str(payload(it), "reason") == reason) && test(payload(it)) })

    /**
     * body is pasted in as the rest of the JSON object after command_id, so it must be
     * comma-separated members without braces. The ack is matched by the same command_id.
     */
    private fun command(id: String, body: String): JsonObject {
        server.send("""{"type": "player.command", "command_id": "$id", $body}""")
        return next("player.ack") { str(it, "command_id") == id }
    }

    /**
     * The command id is "c-" plus the variant, e.g. "c-v1", and the ack carrying that id is
     * returned.
     */
    private fun cast(variant: String = "v1"): JsonObject {
        server.send("""{"type": "cast.intent", "command_id": "c-$variant", "variant_id": "$variant", "title": "T"}""")
        return next("player.ack") { str(it, "command_id") == "c-$variant" }
    }

    /**
     * Only visible TextViews add their text, and hidden ones add an empty string between the
     * separators. This is why checks use substrings or prefixes.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) view.text.toString() else ""
        is ViewGroup -> (0 until view.childCount).joinToString("|") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * Lists view followed by all its descendants in pre-order.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun pairingCodeIsGroupedAndItsTokenStored() {
        // The six-digit code is shown as two groups of three, e.g. "284916" as "284 916". The
        // receiver_token from the message lands in the "receiver" preferences.
        server.send("""{"type": "pairing.created", "pairing_code": "284916", "pairing_url": "http://127.0.0.1/p", "receiver_token": "rt-9"}""")
        assertTrue(pumpUntil { activity.pairingOverlay.codeView.text.toString() == "284 916" })
        assertEquals("rt-9", activity.getSharedPreferences("receiver", Context.MODE_PRIVATE).getString("receiver_token", null))
        // With no pairing URL the QR code still carries the current code.
        server.send("""{"type": "pairing.created", "pairing_code": "731205", "pairing_url": ""}""")
        assertTrue(pumpUntil { activity.pairingOverlay.codeView.text.toString() == "731 205" })
        // Exactly one view whose class is ImageView itself, not a subclass, must exist, or single
        // fails. Its bitmap pixels are copied out and decoded with ZXing.
        val qr = (views(activity.pairingOverlay).single { it.javaClass == ImageView::class.java } as ImageView).drawable as BitmapDrawable
        val pixels = qr.bitmap.run { IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) } }
        val source = RGBLuminanceSource(qr.bitmap.width, qr.bitmap.height, pixels)
        assertTrue(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text.endsWith("code=731205"))
    }

    @Test
    fun pairedShowsWhoIsConnectedAndResendsThePendingRequest() {
        // An intent for a variant the catalog lacks yields a session request. After
        // receiver.paired, the same request is sent again, with the intent's command_id as its
        // request_id.
        server.send("""{"type": "cast.intent", "command_id": "tv_r1", "variant_id": "nope"}""")
        next("receiver.playback_session_request")
        server.send("""{"type": "receiver.paired", "controller_name": "手机A", "controller_id": "p1", "user_session_id": "u1"}""")
        assertEquals("tv_r1", str(next("receiver.playback_session_request"), "request_id"))
        // The visible overlay texts must start with the fixed status text and then the controller
        // name from the message.
        assertTrue(texts(activity.pairingOverlay).startsWith("已连接|手机A"))
    }

    @Test
    fun lockedShowsTheLock() {
        server.send("""{"type": "receiver.paired_locked", "device_id": "d1"}""")
        assertTrue(pumpUntil { activity.pairingOverlay.titleView.text == "电视已锁定" })
        // The icon is found by class simple name and must be visible.
        assertTrue(views(activity.pairingOverlay).any { it.javaClass.simpleName == "IconView" && it.visibility == View.VISIBLE })
    }

    @Test
    fun castIntentLoadsTheBundle() {
        assertEquals("loaded", str(cast(), "status"))
        val load = state("load")
        // Of the 60 catalog episodes, the load state lists 50 as one page, along with both lines
        // l1 and l2.
        assertEquals(listOf(50, 2), listOf(load["episodes"]!!.jsonArray.size, load["line_options"]!!.jsonArray.size))
        assertEquals("剧一", str(state { str(it, "status") == "playing" }, "title"))
        // The catalog's X-Bundle header must reach at least one media request the server recorded.
        assertTrue(server.mediaRequests.any { it.getHeader("X-Bundle") == "b1" })
    }

    @Test
    fun blankUrlIsRejected() {
        val ack = cast("blank")
        // A line with no URL yields a failed ack with a missing-URL status instead of a load.
        assertEquals(listOf("false", "missing_playback_url"), listOf(str(ack, "ok"), str(ack, "status")))
    }

    @Test
    fun remoteCommandsAreAppliedAndReported() {
        cast()
        state { str(it, "status") == "playing" }
        assertEquals("command_applied", str(command("p", """"command": "pause""""), "status"))
        assertEquals("paused", str(state("command"), "status"))
        command("r", """"command": "play"""")
        assertEquals("playing", str(state("command"), "status"))
        command("s", """"command": "seek", "position_seconds": 5""")
        assertEquals("5", str(state("command"), "position_seconds"))
        command("t", """"command": "set_playback_rate", "playback_rate": 3.0""")
        // A requested rate of 3.0 is reported back as 2.0.
        assertEquals("2.0", str(state("command"), "playback_rate"))
        // The command was issued 1000 ms after the epoch with a 1000 ms lifetime, so it has long
        // expired and gets a not-supported ack.
        val expired = command("x", """"command": "pause", "issued_at_epoch_ms": 1000, "ttl_ms": 1000""")
        assertEquals("command_not_supported", str(expired, "status"))
        assertEquals("command_applied", str(command("q", """"command": "stop""""), "status"))
        // stop leaves no playlist and brings the pairing overlay back.
        assertFalse(activity.playbackController.hasPlaylist())
        assertEquals(View.VISIBLE, activity.pairingOverlay.visibility)
    }

    @Test
    fun nextEpisodeWithinThePageAsksForItsSource() {
        cast()
        server.send("""{"type": "player.command", "command_id": "n", "command": "next_episode"}""")
        // Episode 2 lies in the loaded first page, so only its source is requested, by the page's
        // token v1-t2.
        assertEquals("v1-t2", str(next("receiver.playback_source_request"), "episode_token"))
    }

    @Test
    fun episodeBeyondThePageAsksForThePageFirst() {
        cast()
        // Episodes 1 to 50 are loaded, so index 55 first needs the page at offset 50 and then its
        // source v1-t55.
        server.send("""{"type": "player.command", "command_id": "e", "command": "switch_episode", "episode_index": 55}""")
        assertEquals("50", str(next("receiver.episode_page_request"), "episode_offset"))
        assertEquals("v1-t55", str(next("receiver.playback_source_request"), "episode_token"))
    }

    @Test
    fun pageOfAnotherVariantIsRejectedAndProtocolErrorReported() {
        val url = server.url("/m/1.m3u8")
        // Only one of two episodes is on the page and has_more is set, so next_episode has to
        // request the following page.
        server.send(
            """{"type": "playback.bundle", "request_id": "b1", "entry": {"variant_id": "solo", "title": "S", "selected_episode_id": "s1",
               "line_options": [{"id": "l1", "url": "$url", "url_kind": "hls"}], "episodes": [{"id": "s1", "index": 1, "token": "st1"}],
               "episode_pagination": {"offset": 0, "limit": 1, "total_count": 2, "has_more": true}}}""",
        )
        next("player.ack") { str(it, "command_id") == "b1" }
        server.send("""{"type": "player.command", "command_id": "n", "command": "next_episode"}""")
        val request = next("receiver.episode_page_request")
        // The stand-in knows no "solo" and answers with a protocol error, reported while playing.
        state("protocol_error:variant_not_found")
        // The reply names variant "other" instead of "solo". The pending next_episode is then
        // acked with a mismatch status.
        server.send("""{"type": "episode.page", "request_id": "${str(request, "request_id")}", "variant_id": "other", "episodes": [], "episode_offset": 1}""")
        assertEquals("episode_page_variant_mismatch", str(next("player.ack") { str(it, "command_id") == "n" }, "status"))
    }

    @Test
    fun nextLineOnADirectLineIsAppliedWithoutARequest() {
        cast()
        val mark = server.received.size
        // l2 is marked resolved in the catalog, so switching to it needs no source request, and
        // the count since mark shows none was sent.
        assertEquals("line_applied", str(command("l", """"command": "next_line""""), "status"))
        assertEquals(0, sentSince(mark, "receiver.playback_source_request"))
        assertEquals("l2", activity.playbackController.currentLineId)
    }

    @Test
    fun missingMediaFailsAndIsRetriedThreeTimes() {
        // The MP4 path is not in the media map, so playback fails with an HTTP status error.
        cast("gone")
        val failed = state { str(it, "status") == "failed" }
        assertTrue(str(failed, "error")!!.startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        // Each of three retries sends a fresh source request and fails again.
        repeat(3) { next("receiver.playback_source_request"); state { str(it, "status") == "failed" } }
        val mark = server.received.size
        // Waiting 2500 ms, with done always false, must bring no fourth request.
        pumpUntil(2500) { false }
        assertEquals(0, sentSince(mark, "receiver.playback_source_request"))
    }

    @Test
    fun unknownMessageOnThePairingScreenShowsConnectionTrouble() {
        // A message type the receiver does not handle must put connection-trouble text on the
        // overlay, which is checked as a substring.
        server.send("""{"type": "weird.thing"}""")
        assertTrue(pumpUntil { "连接异常|服务异常，正在自动重试连接" in texts(activity.pairingOverlay) })
    }
}
