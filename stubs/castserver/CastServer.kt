// Stand-in for the cast server (outside code, not served): a plain mockwebserver on 127.0.0.1 that pairs the receiver, answers its requests from a small catalog, sends the controller's messages and serves the media.
package castserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Input: `catalog` (titles by variant_id: title, episodes [{id, label, index, token}] or episode_count, lines
 * [{id, label, url (may hold {episode}), url_kind, headers}], headers), `media` (path -> body text, or "png_ts" for one
 * PNG-headed TS segment, or "png_ts_hls" for a playlist of such segments), `pairing_ttl_ms`.
 */
class CastServer(val input: JsonObject = JsonObject(emptyMap())) {
    val server = MockWebServer()
    val received = CopyOnWriteArrayList<JsonObject>()
    val mediaRequests = CopyOnWriteArrayList<RecordedRequest>()
    val issued = mutableSetOf<String>()
    val paired = mutableSetOf<String>()
    var pairedMessage = JsonObject(emptyMap())
    var socket: WebSocket? = null
    val wsUrl get() = "ws://127.0.0.1:${server.port}/ws/receiver"
    private val catalog = input["catalog"] as? JsonObject ?: JsonObject(emptyMap())
    private val media = input["media"] as? JsonObject ?: JsonObject(emptyMap())

    fun start(): CastServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws/receiver") MockResponse().withWebSocketUpgrade(listener) else serveMedia(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun url(path: String): String = "http://127.0.0.1:${server.port}$path"

    fun shutdown() = server.shutdown()

    val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            println("TV -> server: $text")
            val message = Json.parseToJsonElement(text).jsonObject
            received += message
            answer(message)?.let { send(it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }

    fun send(text: String) = send(Json.parseToJsonElement(text).jsonObject)

    fun send(message: JsonObject) {
        var out = message
        if (str(message, "type") == "receiver.paired") {
            val token = str(message, "receiver_token") ?: issued.lastOrNull() ?: "rt-0"
            out = obj(message + ("receiver_token" to JsonPrimitive(token)))
            paired += token
            pairedMessage = out
        }
        println("server -> TV: $out")
        socket?.send(out.toString())
    }

    /** Index of the first received message of [type] at or after [since], or -1 once [timeoutMs] has passed. */
    fun awaitIndex(type: String, timeoutMs: Long = 5000, since: Int = 0, tick: () -> Unit = {}): Int {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val index = received.withIndex().firstOrNull { it.index >= since && str(it.value, "type") == type }?.index
            if (index != null || System.currentTimeMillis() > end) return index ?: -1
            tick()
            Thread.sleep(10)
        }
    }

    fun awaitMessage(type: String, timeoutMs: Long = 5000, tick: () -> Unit = {}): JsonObject? =
        received.getOrNull(awaitIndex(type, timeoutMs, 0, tick))

    fun answer(m: JsonObject): JsonObject? = when (str(m, "type")) {
        "receiver.hello" -> hello(str(m, "receiver_session_token"))
        "receiver.playback_session_request" -> entry(m, "playback.bundle")
        "receiver.playback_source_request" -> entry(m, "playback.source")
        "receiver.episode_page_request" -> page(m)
        else -> null
    }

    fun hello(token: String?): JsonObject {
        if (token != null && token in paired) return obj(pairedMessage + ("receiver_token" to JsonPrimitive(token)))
        val issuedToken = token?.takeIf { it in issued } ?: "rt-${issued.size + 1}"
        issued += issuedToken
        val code = "%06d".format((123456 + received.size * 111111) % 1000000)
        val ttl = (input["pairing_ttl_ms"] as? JsonPrimitive)?.contentOrNull?.toLong() ?: 600000L
        return obj(
            "type" to "pairing.created", "pairing_code" to code, "pairing_url" to url("/pair/$code"),
            "receiver_token" to issuedToken, "expires_at_epoch_ms" to System.currentTimeMillis() + ttl,
        )
    }

    fun episodes(variantId: String, title: JsonObject): List<JsonObject> =
        (title["episodes"] as? JsonArray)?.map { it.jsonObject }
            ?: (1..(str(title, "episode_count")?.toInt() ?: 0)).map {
                obj("id" to "$variantId-e$it", "label" to "第${it}集", "index" to it, "token" to "$variantId-t$it")
            }

    fun entry(m: JsonObject, type: String): JsonObject {
        val variantId = str(m, "variant_id") ?: ""
        val title = catalog[variantId] as? JsonObject ?: return notFound(m, variantId)
        val episodes = episodes(variantId, title)
        val wanted = listOf(str(m, "episode_token") to "token", str(m, "episode") to "id", str(m, "episode") to "index")
        val episode = wanted.firstNotNullOfOrNull { (value, key) -> value?.let { episodes.firstOrNull { str(it, key) == value } } }
            ?: episodes.firstOrNull()
        val lines = (title["lines"] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
        val line = lines.firstOrNull { str(it, "id") == str(m, "line") } ?: lines.firstOrNull()
        val limit = str(m, "episode_limit")?.toInt() ?: 50
        val offset = episodes.indexOf(episode).coerceAtLeast(0) / limit * limit
        val options = lines.map { l ->
            val url = mediaUrl(str(l, "url"), episode)
            obj(l + listOfNotNull(url?.let { "url" to JsonPrimitive(it) }, "selected" to JsonPrimitive(l == line),
                title["headers"]?.let { "headers" to (l["headers"] ?: it) }).toMap())
        }
        val url = mediaUrl(str(line ?: JsonObject(emptyMap()), "url") ?: episode?.let { str(it, "url") }, episode)
        return obj(
            "type" to type, "request_id" to m["request_id"],
            "entry" to obj(
                "variant_id" to variantId, "title" to title["title"], "url" to url,
                "selected_episode_id" to episode?.get("id"), "selected_episode_label" to episode?.get("label"),
                "selected_episode_token" to episode?.get("token"), "selected_line_id" to line?.get("id"),
                "line_options" to JsonArray(options), "episodes" to JsonArray(episodes.drop(offset).take(limit)),
                "episode_pagination" to pagination(offset, limit, episodes.size),
            ),
        )
    }

    fun page(m: JsonObject): JsonObject {
        val variantId = str(m, "variant_id") ?: ""
        val title = catalog[variantId] as? JsonObject ?: return notFound(m, variantId)
        val episodes = episodes(variantId, title)
        val offset = str(m, "episode_offset")?.toInt() ?: 0
        val limit = str(m, "episode_limit")?.toInt() ?: 50
        return obj(
            "type" to "episode.page", "request_id" to m["request_id"], "variant_id" to variantId,
            "episodes" to JsonArray(episodes.drop(offset).take(limit)),
            "episode_pagination" to pagination(offset, limit, episodes.size),
        )
    }

    fun pagination(offset: Int, limit: Int, total: Int) =
        obj("offset" to offset, "limit" to limit, "total_count" to total, "has_more" to (offset + limit < total))

    fun notFound(m: JsonObject, variantId: String) =
        obj("type" to "protocol.error", "request_id" to m["request_id"], "code" to "variant_not_found", "message" to "no title $variantId")

    fun mediaUrl(url: String?, episode: JsonObject?): String? =
        url?.replace("{episode}", episode?.let { str(it, "index") ?: str(it, "id") } ?: "")
            ?.let { if (it.startsWith("/")) url(it) else it }

    fun serveMedia(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore('?')
        mediaRequests += request
        println("TV -> server: ${request.method} $path ${request.headers.toMultimap()}")
        val value = str(media, path)
        val playlist = path.substringBeforeLast("-seg", "") + ".m3u8"
        val body: ByteArray? = when {
            value == "png_ts_hls" -> (0 until 3).joinToString("", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n", "#EXT-X-ENDLIST\n") {
                "#EXTINF:4.0,\n${path.substringAfterLast('/').removeSuffix(".m3u8")}-seg$it.ts\n"
            }.toByteArray()
            value == "png_ts" || path.endsWith(".ts") && str(media, playlist) == "png_ts_hls" -> pngTs()
            else -> value?.toByteArray()
        }
        if (body == null) return MockResponse().setResponseCode(404).also { println("server -> TV: 404 $path") }
        // Only the start of Range is read: the body from that byte to its end is sent whatever end
        // was asked, and a range from byte 0 gets a whole-body 200 rather than a 206.
        val from = request.getHeader("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        println("server -> TV: ${if (from > 0) 206 else 200} $path (${body.size - from} bytes)")
        return MockResponse().setResponseCode(if (from > 0) 206 else 200)
            .apply { if (from > 0) setHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}") }
            .setBody(Buffer().write(body, from, body.size - from))
    }

    companion object {
        fun fromFile(path: String) = CastServer(Json.parseToJsonElement(File(path).readText()).jsonObject)

        fun str(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

        fun obj(map: Map<String, JsonElement?>) = JsonObject(map.filterValues { it != null }.mapValues { it.value!! })

        fun obj(vararg pairs: Pair<String, Any?>) = obj(pairs.associate { (k, v) ->
            k to when (v) {
                is JsonElement -> v
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                null -> null
                else -> JsonPrimitive(v.toString())
            }
        })

        /** A 1x1 PNG followed by MPEG-TS null packets (188 bytes, each starting 0x47). */
        fun pngTs(packets: Int = 20): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).array())
            val deflater = Deflater().apply { setInput(byteArrayOf(0, 0)); finish() }
            val idat = ByteArray(64)
            chunk(out, "IDAT", idat.copyOf(deflater.deflate(idat)))
            chunk(out, "IEND", ByteArray(0))
            repeat(packets) { out.write(ByteArray(188) { i -> if (i == 0) 0x47 else if (i == 1) 0x1F else if (i == 3) 0x10 else -1 }) }
            return out.toByteArray()
        }

        private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(type.toByteArray())
            out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
    }
}
