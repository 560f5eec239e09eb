package app.playback

import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.CuesWithTiming
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.zip.Deflater
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.connection.AsyncCall
import okhttp3.internal.connection.Transmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnginePiecesTest {
    private fun segment(type: Int, vararg body: Int) =
        byteArrayOf(type.toByte(), (body.size shr 8).toByte(), body.size.toByte()) + ByteArray(body.size) { body[it].toByte() }

    /** A 1920x1080 display with a 4x2 object at (480, 540): red, white, red, red over a transparent row. */
    private val displaySet = segment(22, 0x07, 0x80, 0x04, 0x38, *IntArray(11), 0x01, 0xE0, 0x02, 0x1C) +
        segment(20, 0, 0, 1, 76, 255, 85, 255, 2, 255, 128, 128, 255) +
        segment(21, 0, 1, 0, 0xC0, 0, 0, 15, 0, 4, 0, 2, 1, 2, 0, 0x82, 1, 0, 0, 0, 4, 0, 0) +
        segment(128)

    private fun decode(data: ByteArray, offset: Int): Cue {
        val out = ArrayList<CuesWithTiming>()
        PlaybackManager(5).parse(data, offset, data.size - offset) { out.add(it) }
        return out.single().cues.single()
    }

    private fun assertDisplaySetCue(cue: Cue) {
        val bitmap = cue.bitmap!!
        assertEquals(4, bitmap.width)
        assertEquals(2, bitmap.height)
        val red = 0xFFFE0000.toInt()
        val pixels = IntArray(8).also { bitmap.getPixels(it, 0, 4, 0, 0, 4, 2) }
        assertEquals(listOf(red, -1, red, red, 0, 0, 0, 0), pixels.toList())
        assertEquals(0.25f, cue.position)
        assertEquals(0.5f, cue.line)
        assertEquals(4 / 1920f, cue.size)
        assertEquals(2 / 1080f, cue.bitmapHeight)
    }

    @Test
    fun pgsDisplaySetDecodesPlainAndDeflated() {
        assertDisplaySetCue(decode(byteArrayOf(9, 9, 9) + displaySet, 3))
        val deflater = Deflater().apply { setInput(displaySet); finish() }
        val packed = ByteArray(256).let { it.copyOf(deflater.deflate(it)) }
        assertEquals(0x78, packed[0].toInt())
        assertDisplaySetCue(decode(packed, 0))
    }

    @Test
    fun dispatcherRunsAtMost64AndFinishedPromotesTheNext() {
        val dispatcher = PlaybackManager(0)
        val started = Semaphore(0)
        val gates = List(70) { CountDownLatch(1) }
        val failures = ArrayList<IOException>()
        val client = Transmitter.Client(dispatcher)
        @Suppress("UNCHECKED_CAST")
        val ready = dispatcher.readyCalls as ArrayDeque<AsyncCall>
        gates.forEach { gate ->
            ready.add(AsyncCall(Transmitter(client) { failures.add(it) }, Runnable { started.release(); gate.await() }))
        }
        dispatcher.promoteAsyncCalls()
        assertTrue(started.tryAcquire(64, 5, TimeUnit.SECONDS))
        assertEquals(64, dispatcher.runningCount())
        assertEquals(6, synchronized(dispatcher) { ready.size })
        gates[0].countDown()
        assertTrue(started.tryAcquire(1, 5, TimeUnit.SECONDS))
        assertEquals(64, dispatcher.runningCount())
        assertEquals(5, synchronized(dispatcher) { ready.size })
        gates.forEach { it.countDown() }
        assertTrue(started.tryAcquire(5, 5, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 5000
        while (dispatcher.runningCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(0, dispatcher.runningCount())
        assertTrue(failures.isEmpty())
    }

    @Test
    fun setMethodChecksTheBody() {
        val builder = PlaybackManager(1)
        assertThrows(IllegalArgumentException::class.java) { builder.setMethod("POST", null) }
        assertThrows(IllegalArgumentException::class.java) { builder.setMethod("GET", "a".toRequestBody()) }
        builder.cache = "http://127.0.0.1/media".toHttpUrl()
        builder.addHeader("Referer", "a")
        assertEquals("GET", builder.buildRequest().method)
        val body = "a".toRequestBody()
        builder.setMethod("POST", body)
        val request = builder.buildRequest()
        assertEquals("POST", request.method)
        assertSame(body, request.body)
        assertEquals("a", request.headers["Referer"])
    }
}
