package app.picker

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import castserver.CastServer
import castserver.CastServer.Companion.str
import com.aimovie.tv.MainActivity
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/** The remote's keys work the overlay of a cast title of 120 episodes, out of touch mode as on a TV. */
@RunWith(RobolectricTestRunner::class)
class RemoteKeysTest {
    private val server = CastServer(
        Json.parseToJsonElement(
            """{"catalog": {"demo-1": {"title": "星际旅程", "episode_count": 120, "lines": [
                {"id": "line-a", "label": "线路A", "url": "/media/demo/{episode}.m3u8", "url_kind": "hls"}]}},
               "media": {"/media/demo/1.m3u8": "png_ts_hls", "/media/demo/2.m3u8": "png_ts_hls"}}""",
        ).jsonObject,
    ).start()
    private lateinit var activity: MainActivity

    @Before
    fun castFirstEpisode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("cast_server_urls", server.wsUrl)).setup().get()
        server.awaitMessage("receiver.hello") { idle() }
        server.send("""{"type": "cast.intent", "command_id": "cmd-1", "variant_id": "demo-1", "title": "星际旅程", "episode": "demo-1-e1", "episode_token": "demo-1-t1"}""")
        assertNotNull(sent { it.type == "player.ack" })
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun upThenOkOnTheSecondEpisodeRequestsItsSource() {
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("第2集", (activity.window.decorView.findFocus() as? TwoLineItemView)?.item?.title)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNotNull(sent { it.type == "receiver.playback_source_request" && str(it, "episode_token") == "demo-1-t2" })
    }

    @Test
    fun fromTheEpisodesMenuTwiceOpensTheRatePanelWhereOnePointFiveChangesTheReportedSpeed() {
        // The lines panel has one row, so the focused second episode row is dropped.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU)
        assertEquals(PanelMode.RATES, activity.chrome.panelMode)
        // Two columns: 1x sits at row 1, and ↓ lands on 1.5x at row 3.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertNotNull(sent { it.type == "player.state" && str(it["payload"]!!.jsonObject, "playback_rate") == "1.5" })
    }

    @Test
    fun pagingPastTheLastRowOfAPageAsksTheServerForTheNextPage() {
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Rows 0..49 are the first page; the 50th step goes past its last row.
        repeat(50) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        val request = sent { it.type == "receiver.episode_page_request" }
        assertEquals("50", request?.let { str(it, "episode_offset") })
        assertEquals("第51集", until { activity.chrome.items.firstOrNull()?.title?.takeIf { it == "第51集" } })
    }

    private val JsonObject.type get() = str(this, "type")

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    private fun press(vararg keyCodes: Int) = keyCodes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    private fun sent(match: (JsonObject) -> Boolean): JsonObject? =
        until { server.received.firstOrNull(match) }

    private fun <T> until(value: () -> T?): T? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            idle()
            Thread.sleep(10)
        }
        return value()
    }
}
