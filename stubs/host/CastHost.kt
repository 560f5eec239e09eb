// Stand-in for the TV device (outside code, not served): the start host that runs MainActivity under Robolectric against the cast-server stand-in, plays out the input's script and writes screenshots.
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import castserver.CastServer
import castserver.CastServer.Companion.str
import com.aimovie.tv.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog

/**
 * Script steps (input `script`), each part optional, run in this order: `await` (a message type the TV sends,
 * `timeout_ms`), `send` (a server message), `drop` (true: the server closes the WebSocket), `key` (KEYCODE_ name
 * without the prefix), `wait_ms` (default 300), `screenshot` (a name). Input `server_urls` (optional) lists the
 * app's server URLs, `{port}` standing for the stand-in's port.
 */
object CastHost {
    fun run(inputPath: String, outDir: File) {
        ShadowLog.stream = System.out
        val server = CastServer.fromFile(inputPath).start()
        val urls = (server.input["server_urls"] as? JsonArray)?.joinToString(",") { it.jsonPrimitive.content }
        val intent = Intent()
            .putExtra("cast_server_urls", urls?.replace("{port}", "${server.server.port}") ?: server.wsUrl)
        // A TV is never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var cursor = 0
        var shots = 0
        for (step in (server.input["script"] as? JsonArray ?: JsonArray(emptyList())).map { it.jsonObject }) {
            str(step, "await")?.let { type ->
                val index = server.awaitIndex(type, str(step, "timeout_ms")?.toLong() ?: 10000, cursor) { pump(0) }
                if (index < 0) println("host: no $type came") else cursor = index + 1
            }
            step["send"]?.let { server.send(it.jsonObject) }
            if (str(step, "drop") == "true") {
                println("host: server closes the WebSocket")
                server.socket?.close(1001, "server restart")
            }
            str(step, "key")?.let { press(activity, it.removePrefix("KEYCODE_")) }
            pump(str(step, "wait_ms")?.toLong() ?: 300)
            str(step, "screenshot")?.let { shot(activity, File(outDir, "${++shots}-$it.png")) }
        }
        pump(1000)
        shot(activity, File(outDir, "final.png"))
        server.shutdown()
    }

    private var clock = 0L

    /**
     * Runs the paused main looper for [ms] of real time, so the WebSocket threads' posts are handled; while pumping,
     * the looper's clock keeps up with real time (up to 50 ms a step), so the app's delays last about as they say.
     */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clock).coerceIn(10, 50)))
            clock = now
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    fun press(activity: Activity, name: String) {
        val code = KeyEvent::class.java.getField("KEYCODE_$name").getInt(null)
        println("host: key $name")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun shot(activity: Activity, file: File) {
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
