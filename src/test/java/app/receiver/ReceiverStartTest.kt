/*
 * Starts MainActivity in Robolectric against a local CastServer and checks what the receiver
 * connection sends and how it moves between URLs. Each test passes one WebSocket URL, or a
 * comma-separated list of them, through the "cast_server_urls" extra. It then waits on the server
 * for a "receiver.hello" while the main looper is advanced in small steps. The server is created
 * per test instance and shut down after each test, so no test sees another's messages or requests.
 */
package app.receiver

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import castserver.CastServer
import castserver.CastServer.Companion.str
import com.aimovie.tv.MainActivity
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverStartTest {
    private val server = CastServer().start()

    @After
    fun stop() = server.shutdown()

    /**
     * Advances the main looper by 10 ms. It is given as the block to the server's wait helpers so
     * the activity's main-thread work keeps running while they wait.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    /**
     * setup() takes the activity through create, start and resume. When there is more than one
     * URL, they are joined with commas in the one extra.
     */
    private fun start(urls: String) =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("cast_server_urls", urls)).setup().get()

    /**
     * Joins the text of every TextView under view, visible or not, in child order with "|". Other
     * views add an empty string.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("|") { texts(view.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun helloCarriesStoredTokenAndDeviceFields() {
        // commit() writes synchronously, so the stored token and device id are in place before the
        // activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("receiver", Context.MODE_PRIVATE).edit()
            .putString("receiver_token", "rt-stored").putString("device_id", "install-1").commit()
        start(server.wsUrl)
        // The result is nullable, and !! makes a missing hello fail the test.
        val hello = server.awaitMessage("receiver.hello") { idle() }!!
        assertEquals("rt-stored", str(hello, "receiver_session_token"))
        assertEquals("install-1", str(hello, "app_install_id"))
        assertEquals("电视 ${Build.MODEL}", str(hello, "device_name"))
        assertEquals(Build.MODEL, str(hello, "device_model"))
        assertEquals("false", str(hello, "reset_pairing"))
        // The request the HTTP server recorded is the WebSocket upgrade, and its headers must
        // carry the same stored token and device id as the hello payload.
        val upgrade = server.server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("rt-stored", upgrade.getHeader("x-ai-movie-receiver-token"))
        assertEquals("install-1", upgrade.getHeader("x-ai-movie-device-id"))
    }

    @Test
    fun serverClosingTheSocketLeadsToANewConnection() {
        start(server.wsUrl)
        // The second wait is given first + 1 and must return an index past first. Only a hello
        // sent after the close, on a new connection, satisfies it.
        val first = server.awaitIndex("receiver.hello") { idle() }
        server.socket!!.close(1001, "server restart")
        assertTrue(server.awaitIndex("receiver.hello", 10000, first + 1) { idle() } > first)
    }

    @Test
    fun refusedFirstUrlMovesOnToTheSecondShowingReconnecting() {
        // Binding port 0 picks a free local port, and use closes the socket at once, so a connect
        // to that port is expected to be refused.
        val refused = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val activity = start("ws://127.0.0.1:$refused/ws/receiver,${server.wsUrl}")
        // shown is ORed on every idle step because the overlay text may appear only between the
        // refusal and the second connect.
        var shown = false
        val hello = server.awaitMessage("receiver.hello") {
            idle()
            shown = shown || "正在重连服务" in texts(activity.pairingOverlay)
        }
        assertTrue(hello != null && shown)
        // Index 1 is the second entry of the URL list, which is the server's own URL.
        assertEquals(1, activity.castClient.urlRotation.index)
    }

    @Test
    fun aFailureReportedBeforeTheSocketIsStoredStillMovesToTheNextUrl() {
        val activity = start(server.wsUrl)
        // A second connection, separate from the activity's own, gets two URLs on port 1 and
        // shares the activity's device store and scope.
        val connection = ReceiverConnection(ReceiverConfig(listOf("ws://127.0.0.1:1/a", "ws://127.0.0.1:1/b")), activity.deviceStore, activity.scope, activity)
        // Each call fails on its own thread, and connect() goes on only once that thread has finished or waits on a lock.
        val calls = ArrayList<Thread>()
        val executor = object : ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, SynchronousQueue()) {
            override fun execute(command: Runnable) {
                val thread = Thread(command).apply { start() }.also { calls.add(it) }
                while (thread.isAlive && thread.state != Thread.State.BLOCKED) Thread.sleep(1)
            }
        }
        // The interceptor makes every call fail with IOException on the dispatcher's thread. The
        // reflection puts this client into the private client field so connect() uses it.
        val client = connection.client.newBuilder().dispatcher(Dispatcher(executor)).addInterceptor { throw IOException("refused") }.build()
        ReceiverConnection::class.java.getDeclaredField("client").apply { isAccessible = true }.set(connection, client)
        // closed is cleared so connect() acts. It is set back to true only after the first failing
        // thread has been joined.
        connection.closed = false
        // execute() does not return until the failing thread ends or blocks. So the failure is
        // reported while connect() is still making the call, before the socket is stored, and the
        // rotation must still reach index 1.
        connection.connect(ConnectionState.Connecting, false)
        calls[0].join(5000)
        connection.closed = true
        assertEquals(1, connection.urlRotation.index)
    }
}
