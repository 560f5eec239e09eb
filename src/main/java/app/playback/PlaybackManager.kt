/*
 * Combines four separate jobs in one class whose six untyped fields change meaning with the
 * constructor used: building an HTTP request, dispatching asynchronous calls to a thread pool,
 * turning remote playback commands into load, line and episode-page results, and decoding bitmap
 * subtitle segments into cues. Most methods cast the fields to the types their job needs, so a
 * method works only on an instance built by the matching constructor variant. Playback commands
 * flow from refresh, selectLine, stepLine and stepEpisode through loadEpisode or
 * requestEpisodePage to buildLoad. buildLoad and requestEpisodePage each record the outgoing
 * request in a size-capped map. Dispatching moves calls from a ready queue to a running queue
 * under the instance lock, submits them outside it, and finished frees the slot again.
 */
package app.playback

import android.graphics.Bitmap
import app.cast.ApplyLine
import app.cast.CastIntent
import app.cast.CastLoadCommand
import app.cast.CommandResult
import app.cast.EpisodePage
import app.cast.Kind
import app.cast.PendingEpisodePageRequest
import app.cast.PendingPlaybackRequest
import app.cast.PlayerSnapshot
import app.cast.Reject
import app.cast.Request
import app.cast.RequestEpisodePage
import androidx.media3.common.C
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.pgs.CueBuilder
import java.io.InterruptedIOException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.Inflater
import com.google.common.base.Supplier
import com.google.common.collect.ImmutableList
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.RequestBody
import okhttp3.internal.HttpRequest
import okhttp3.internal.OkHttpInternals
import okhttp3.internal.addHeaderLenient
import okhttp3.internal.connection.AsyncCall
import okhttp3.internal.connection.Transmitter
import okhttp3.internal.http.HttpMethod
import okhttp3.internal.threadFactory

/**
 * The unchecked casts are suppressed because every method reads the shared fields through a cast.
 * On an instance built for another job, a cast fails at runtime instead of at compile time.
 */
@Suppress("UNCHECKED_CAST")
class PlaybackManager : SubtitleParser {
    /**
     * Holds the tag map in variant 1, the stored CastLoadCommand in variant 4 (null until one is
     * set), the lazily created Inflater in variant 5, and a third deque counted by runningCount in
     * the default variant.
     */
    @JvmField
    var config: Any? = null
    /**
     * Holds the request URL in variant 1, pending playback requests keyed by command or request id
     * in variant 4, and the input buffer in variant 5. In the default variant it is null until
     * executorService creates the pool here.
     */
    @JvmField
    var cache: Any? = null
    /**
     * Holds the HTTP method in variant 1, pending episode-page requests in variant 4, the inflate
     * target buffer in variant 5 and the queue of calls waiting to run in the default variant.
     */
    @JvmField
    var readyCalls: Any? = null
    /**
     * Holds the header builder in variant 1, cached episode pages keyed by offset in variant 4,
     * the CueBuilder in variant 5 and the queue of running calls in the default variant.
     */
    @JvmField
    var runningCalls: Any? = null
    /**
     * Request body for buildRequest. It is null until setMethod stores one, and null means no
     * body.
     */
    @JvmField
    var pendingRequests: Any? = null
    @JvmField
    var pendingEpisodes: Any? = null

    /**
     * Chooses the role of the instance. Variant 1 starts a GET request with no headers or tags, 4
     * starts three empty maps for playback commands, 5 prepares subtitle parsing buffers, and any
     * other value creates three empty deques for dispatching.
     */
    constructor(variant: Int) {
        when (variant) {
            1 -> {
                this.config = LinkedHashMap<Any, Any>()
                this.readyCalls = "GET"
                this.runningCalls = Headers.Builder()
            }
            4 -> {
                this.cache = LinkedHashMap<Any, Any>()
                this.readyCalls = LinkedHashMap<Any, Any>()
                this.runningCalls = LinkedHashMap<Any, Any>()
            }
            5 -> {
                this.cache = ParsableByteArray()
                this.readyCalls = ParsableByteArray()
                this.runningCalls = CueBuilder()
            }
            else -> {
                this.readyCalls = ArrayDeque<Any>()
                this.runningCalls = ArrayDeque<Any>()
                this.config = ArrayDeque<Any>()
            }
        }
    }

    /**
     * A null media list is stored as an empty ImmutableList, so cache is never null for this
     * constructor. The three suppliers are stored as given, nulls included.
     */
    constructor(mediaItems: ImmutableList<Any>?, get: Supplier<*>?, getCallToken: Supplier<*>?, createWindow: Supplier<*>?) {
        val sourceWrapper = if (mediaItems != null) {
            ImmutableList.copyOf(mediaItems)
        } else {
            ImmutableList.of()
        }
        this.cache = sourceWrapper
        this.readyCalls = get
        this.runningCalls = getCallToken
        this.config = createWindow
    }

    /**
     * Leaves every field null, so any method that casts a field to a non-null type fails until the
     * fields are set.
     */
    constructor()

    /**
     * Throws IllegalStateException with "url == null" when no URL has been stored. Headers are
     * built from the builder at this moment, so later addHeader calls do not change the returned
     * request.
     */
    fun buildRequest(): HttpRequest {
        val url = cache as HttpUrl?
        val requestUrl = checkNotNull(url) { "url == null" }
        val method = readyCalls as String
        val headerMap = (runningCalls as Headers.Builder).build()
        val tags = config as Map<Any, *>
        // An empty tag map is replaced by the empty map. A non-empty map is copied, so later changes to
        // config do not reach the built request.
        val copiedTags: Map<Any, *> = if (tags.isEmpty()) {
            emptyMap<Any, Nothing>()
        } else {
            Collections.unmodifiableMap(LinkedHashMap(tags))
        }
        return HttpRequest(requestUrl, method, headerMap, pendingRequests as RequestBody?, copiedTags)
    }

    /**
     * Pages with no episodes are ignored. Because LinkedHashMap keeps first-insertion order,
     * storing a page again under an existing offset replaces it without moving it. Eviction
     * therefore removes the earliest-inserted offset: with offsets 0, 50, 100 and 150 cached,
     * adding 200 drops 0.
     */
    fun cacheEpisodePage(page: EpisodePage) {
        val pages = runningCalls as LinkedHashMap<Any?, EpisodePage>
        if (!page.episodes.isEmpty()) {
            pages[page.offset] = page
            // keep only the most recent pages
            while (pages.size > 4) {
                val oldest = pages.keys.firstOrNull() as Int? ?: return
                pages.remove(oldest)
            }
        }
    }

    fun pageSize(): Int {
        // config starts null in variant 4, so this is 50 until a load is stored. Zero or
        // negative sizes also fall back to 50.
        val series = config as CastLoadCommand?
        return series?.episodeLimit?.takeIf { it > 0 } ?: 50
    }

    /**
     * The stored command's own episode is checked first, then its episode list. Returns null when
     * no command is stored or no episode id matches, and loadEpisode then falls back to the cached
     * page or a page request.
     */
    fun findEpisodeToken(episodeId: String?): String? {
        val series = config as CastLoadCommand? ?: return null
        if (episodeId == series.episodeId) {
            return series.episodeToken
        }
        return series.episodes.firstOrNull { it.id == episodeId }?.token
    }

    /**
     * Synchronized so concurrent callers create only one pool. The pool has no core threads, no
     * practical thread limit and a SynchronousQueue. Each submission is handed straight to an idle
     * or new thread, and threads idle for 60 seconds end. The false flag asks the thread factory
     * for non-daemon threads.
     */
    @Synchronized
    fun executorService(): ExecutorService {
        if ((cache as ThreadPoolExecutor?) == null) {
            val name = OkHttpInternals.okHttpName + " Dispatcher"
            cache = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory(name, false))
        }
        return (cache as ThreadPoolExecutor?)!!
    }

    /**
     * The per-host counter is decremented before the lock is taken. Removal happens under the lock
     * and must succeed, or an AssertionError is thrown. Promotion runs afterwards so the freed
     * slot can be filled at once.
     */
    fun finished(call: AsyncCall) {
        call.callsPerHost.decrementAndGet()
        val running = runningCalls as ArrayDeque<AsyncCall>
        synchronized(this) {
            if (!running.remove(call)) {
                throw AssertionError("Call wasn't in-flight!")
            }
        }
        promoteAsyncCalls()
    }

    /**
     * Name and value are checked before anything is removed, so invalid input throws and leaves
     * existing headers in place. Any earlier values under the same name are replaced by this
     * single value.
     */
    fun addHeader(request: String, value: String) {
        val builder = runningCalls as Headers.Builder
        OkHttpInternals.checkName(request)
        OkHttpInternals.checkValue(value, request)
        builder.removeAll(request)
        addHeaderLenient(builder, request, value)
    }

    /**
     * Rejects an empty method. For example, "GET" with a body fails the permitsRequestBody check,
     * "POST" without a body fails the list check, and "DELETE" without a body is accepted.
     */
    fun setMethod(method: String, requestBody: RequestBody?) {
        if (method.length <= 0) {
            throw IllegalArgumentException("method.isEmpty() == true")
        }
        if (requestBody == null) {
            // These methods require a body. When a body is given, the method must permit one.
            // The method and body are stored only after every check passes.
            if (method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH" || method == "REPORT") {
                throw IllegalArgumentException("method $method must have a request body.")
            }
        } else if (!HttpMethod.permitsRequestBody(method)) {
            throw IllegalArgumentException("method $method must not have a request body.")
        }
        readyCalls = method
        pendingRequests = requestBody
    }

    /**
     * Under the lock, ready calls move to running until 64 are running. A call whose callsPerHost count has
     * reached 5 is skipped and keeps its place in the queue. Calls are submitted to the executor
     * only after the lock is released.
     */
    fun promoteAsyncCalls() {
        val executableCalls = ArrayList<AsyncCall>()
        synchronized(this) {
            val asyncCalls = (readyCalls as ArrayDeque<AsyncCall>).iterator()
            while (asyncCalls.hasNext()) {
                val call = asyncCalls.next()
                // The limit is checked before each call, so promotion stops as soon as 64 calls
                // are running, even if later calls in the queue could run.
                if ((runningCalls as ArrayDeque<AsyncCall>).size >= 64) {
                    break
                }
                // The per-host count is raised while still under the lock, so a second call for
                // the same counter in this loop sees the new value.
                if (call.callsPerHost.get() < 5) {
                    asyncCalls.remove()
                    call.callsPerHost.incrementAndGet()
                    executableCalls.add(call)
                    (runningCalls as ArrayDeque<AsyncCall>).add(call)
                }
            }
            runningCount()
        }
        val executableCallsCount = executableCalls.size
        for (index in 0 until executableCallsCount) {
            val call = executableCalls[index]
            // Fetched for each call because executorService creates the pool on first use and
            // takes the lock itself.
            val executorService = executorService()
            val transmitter: Transmitter = call.transmitter
            var success = false
            try {
                try {
                    (executorService as ThreadPoolExecutor).execute(call)
                    success = true
                } catch (e: RejectedExecutionException) {
                    val ioException = InterruptedIOException("executor rejected")
                    ioException.initCause(e)
                    transmitter.noMoreExchanges(ioException)
                    call.call.responseCallback.onFailure(ioException)
                }
            } finally {
                if (!success) {
                    // This runs only when submission failed. It removes the call from running and
                    // decrements callsPerHost again, so the counters stay balanced.
                    transmitter.client.dispatcher.finished(call)
                }
            }
        }
    }

    /**
     * Reloads the current episode on the current line at the current position. The page offset
     * comes from the stored command, or 0 without one. It is rejected like any buildLoad when no
     * token or variant is known.
     */
    fun refresh(snapshot: PlayerSnapshot, command: String): CommandResult {
        val requestId = generateId("refresh")
        val episodeId = snapshot.episodeId
        val token = findEpisodeToken(episodeId)
        val lineId = snapshot.lineId
        val position = snapshot.positionSeconds
        val series = config as CastLoadCommand?
        return buildLoad(snapshot, requestId, command, episodeId, token, lineId, position, series?.episodeOffset ?: 0, null)
    }

    /**
     * Hands the whole input to SubtitleParser's legacy helper, which drives parse.
     */
    override fun parseToLegacySubtitle(data: ByteArray, offset: Int, length: Int): Subtitle {
        return SubtitleParser.parseToLegacySubtitle(this, data, length)
    }

    /**
     * The command id is preferred over the request id as key. When both are null nothing is
     * stored. At most 24 entries are kept, and the earliest-inserted key is dropped first.
     */
    fun rememberPending(request: CastIntent, kind: Kind, page: EpisodePage?) {
        val pending = cache as LinkedHashMap<String, PendingPlaybackRequest>
        val key = request.commandId ?: request.requestId ?: return
        pending[key] = PendingPlaybackRequest(request, kind, page)
        while (pending.size > 24) {
            val oldest = pending.keys.firstOrNull() ?: break
            pending.remove(oldest)
        }
    }

    /**
     * Every load goes through here. A snapshot without a variant id is rejected first, then a
     * missing or blank token is rejected. On success the intent carries the current page size and
     * is stored as a Source request before returning. For example, command "select_line" yields
     * the status "select_line_loading".
     */
    fun buildLoad(
        snapshot: PlayerSnapshot,
        requestId: String?,
        command: String,
        episodeId: String?,
        token: String?,
        lineId: String?,
        position: Long?,
        offset: Int,
        page: EpisodePage?
    ): CommandResult {
        val variantId = snapshot.variantId ?: return Reject(requestId, "variant_not_available")
        // The token must be non-null and not blank. Otherwise the load is rejected.
        if (token != null && !token.isBlank()) {
            val mediaId = snapshot.title
            val playbackRate = snapshot.playbackRate
            val pageSize = pageSize()
            val request = CastIntent(requestId, requestId, variantId, mediaId, episodeId, lineId, position, playbackRate, pageSize, offset, token)
            rememberPending(request, Kind.Source, page)
            return Request(request, command + "_loading")
        }
        return Reject(requestId, "episode_token_not_available")
    }

    /**
     * An explicit token wins. Otherwise the token is looked up in the stored command and then in
     * the page cached for this offset. The cached page can match an episode by id or by its index
     * as text, so episodeId "12" matches the episode with index 12. With no token, a page is
     * requested with direction 0. A found episode always starts at position 0 on the snapshot's
     * current line.
     */
    fun loadEpisode(
        snapshot: PlayerSnapshot,
        requestId: String?,
        command: String,
        episodeId: String,
        offset: Int,
        token: String?
    ): CommandResult {
        val page = (runningCalls as LinkedHashMap<Any?, EpisodePage>)[offset]
        var resolvedToken: String?
        if (token == null) {
            resolvedToken = findEpisodeToken(episodeId)
            if (resolvedToken == null && page != null) {
                // fall back to the cached page, matching by id or by episode number
                val episode = page.episodes.firstOrNull {
                    it.id == episodeId || it.index?.toString() == episodeId
                }
                if (episode != null) {
                    resolvedToken = episode.token
                }
            }
        } else {
            resolvedToken = token
        }
        if (resolvedToken == null) {
            return requestEpisodePage(snapshot, requestId, command, episodeId, offset, 0)
        }
        return buildLoad(snapshot, requestId, command, episodeId, resolvedToken, snapshot.lineId, 0L, offset, page)
    }

    /**
     * Unlike buildLoad, this needs only a variant id, not a token. The key combines the current
     * time with the map size before insertion. The returned request carries the key, the offset
     * clamped to at least 0 and the current page size, with status command + "_episodes_loading".
     */
    fun requestEpisodePage(
        snapshot: PlayerSnapshot,
        requestId: String?,
        command: String,
        episodeId: String,
        offset: Int,
        direction: Int
    ): CommandResult {
        val pendingPages = readyCalls as LinkedHashMap<String, PendingEpisodePageRequest>
        val variantId = snapshot.variantId ?: return Reject(requestId, "variant_not_available")
        val pageKey = "tv_episode_page_" + System.currentTimeMillis() + "_" + pendingPages.size
        pendingPages[pageKey] = PendingEpisodePageRequest(requestId, variantId, episodeId, command, direction)
        // At most 8 requests are kept.
        while (pendingPages.size > 8) {
            val oldest = pendingPages.keys.firstOrNull() ?: break
            pendingPages.remove(oldest)
        }
        return RequestEpisodePage(pageKey, requestId, variantId, if (offset < 0) 0 else offset, pageSize(), command + "_episodes_loading")
    }

    /**
     * Counts the running queue plus the third deque held in config. Calls still in the ready queue
     * are not counted.
     */
    @Synchronized
    fun runningCount(): Int {
        return (runningCalls as ArrayDeque<*>).size + (config as ArrayDeque<*>).size
    }

    /**
     * Decodes one subtitle sample into bitmap cues. The input is inflated first when it looks
     * zlib-compressed. The sample is then read as segments, each with a 1-byte type and a 2-byte
     * length. Segments of types 20, 21 and 22 fill the shared CueBuilder, and type 128 turns the
     * collected state into at most one cue.
     */
    override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        output: Consumer<CuesWithTiming>
    ) {
        val cueBuilder = runningCalls as CueBuilder
        val inflatedBuffer = readyCalls as ParsableByteArray
        val buffer = cache as ParsableByteArray
        // Limit is set to offset + length before the position moves to offset, so reads stay
        // inside this sample's bytes.
        buffer.reset(data, offset + length)
        buffer.setPosition(offset)
        if ((config as Inflater?) == null) {
            config = Inflater()
        }
        val inflater = config as Inflater
        // zlib-compressed input starts with 0x78
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120 && Util.maybeInflate(buffer, inflatedBuffer, inflater)) {
            // After inflating, the input buffer points at the inflated bytes and reading restarts
            // from its start.
            buffer.reset(inflatedBuffer.data, inflatedBuffer.limit)
        }
        // State is reset for each sample, so segments never combine across calls to parse.
        cueBuilder.planeWidth = 0
        val palette = cueBuilder.colors
        val bitmapData = cueBuilder.bitmapData
        cueBuilder.planeHeight = 0
        cueBuilder.bitmapX = 0
        cueBuilder.bitmapY = 0
        cueBuilder.bitmapWidth = 0
        cueBuilder.bitmapHeight = 0
        bitmapData.reset(0)
        cueBuilder.colorsSet = false
        val cues = ArrayList<Cue>()
        // Fewer than 3 bytes cannot hold a segment header, so trailing bytes are ignored.
        while (buffer.bytesLeft() >= 3) {
            val limit = buffer.limit
            val type = buffer.readUnsignedByte()
            val length2 = buffer.readUnsignedShort()
            val nextPosition = buffer.position + length2
            val cue: Cue?
            if (nextPosition > limit) {
                buffer.setPosition(limit)
                cue = null
            } else {
                when (type) {
                    // A cue is built only when the plane size, bitmap size, palette and complete
                    // bitmap data are all present. Data counts as complete when its position has
                    // reached its limit. The pixel count must also fit in an Int.
                    128 -> {
                        val bitmapDataLimit = bitmapData.limit
                        val bitmapCue: Cue?
                        if (cueBuilder.planeWidth == 0 || cueBuilder.planeHeight == 0 || cueBuilder.bitmapWidth <= 0 || cueBuilder.bitmapHeight <= 0 || bitmapDataLimit == 0 || bitmapData.position != bitmapDataLimit || !cueBuilder.colorsSet || cueBuilder.bitmapWidth.toLong() * cueBuilder.bitmapHeight.toLong() > Int.MAX_VALUE) {
                            bitmapCue = null
                        } else {
                            bitmapData.setPosition(0)
                            val size = cueBuilder.bitmapWidth * cueBuilder.bitmapHeight
                            val pixels = IntArray(size)
                            var index = 0
                            // run-length decoding of palette indices
                            while (index < size && bitmapData.bytesLeft() > 0) {
                                val colorIndex = bitmapData.readUnsignedByte()
                                val nextIndex: Int
                                // A non-zero byte is one pixel of that palette color. A zero byte
                                // is followed by a control byte. A control byte of 0 adds no
                                // pixels. Otherwise bit 64 extends the run length with one more
                                // byte, and bit 128 takes the color from one more byte instead of
                                // index 0. For example, 0x00 0x83 0x07 writes 3 pixels of palette
                                // entry 7.
                                if (colorIndex != 0) {
                                    nextIndex = index + 1
                                    pixels[index] = if (colorIndex < palette.size) palette[colorIndex] else 0
                                } else {
                                    if (bitmapData.bytesLeft() <= 0) {
                                        break
                                    }
                                    val switchBits = bitmapData.readUnsignedByte()
                                    if (switchBits == 0) {
                                        continue
                                    }
                                    val extraBytes = (if (switchBits and 64 != 0) 1 else 0) + (if (switchBits and 128 != 0) 1 else 0)
                                    if (bitmapData.bytesLeft() < extraBytes) {
                                        break
                                    }
                                    val runLength = if (switchBits and 64 == 0) switchBits and 63 else (switchBits and 63) shl 8 or bitmapData.readUnsignedByte()
                                    val pixelIndex = if (switchBits and 128 == 0) 0 else bitmapData.readUnsignedByte()
                                    val pixelValue = if (pixelIndex < palette.size) palette[pixelIndex] else 0
                                    // Runs are clipped at the pixel count, so data for too many
                                    // pixels cannot write past the array. Pixels never reached
                                    // keep 0.
                                    nextIndex = Math.min(runLength + index, size)
                                    Arrays.fill(pixels, index, nextIndex, pixelValue)
                                }
                                index = nextIndex
                            }
                            val bitmap = Bitmap.createBitmap(pixels, cueBuilder.bitmapWidth, cueBuilder.bitmapHeight, Bitmap.Config.ARGB_8888)
                            // Position and size are fractions of the display size. For example,
                            // bitmapX = 480 with planeWidth = 1920 gives 0.25.
                            val position = cueBuilder.bitmapX / cueBuilder.planeWidth.toFloat()
                            val positionAnchor = cueBuilder.bitmapY / cueBuilder.planeHeight.toFloat()
                            val width = cueBuilder.bitmapWidth / cueBuilder.planeWidth.toFloat()
                            val height = cueBuilder.bitmapHeight / cueBuilder.planeHeight.toFloat()
                            bitmapCue = Cue(null, null, null, bitmap, positionAnchor, 0, 0, position, 0, Int.MIN_VALUE, -3.4028235E38f, width, height, false, -16777216, Int.MIN_VALUE, 0.0f, 0)
                        }
                        // State is cleared after every type-128 segment, whether or not a cue was
                        // built, so the next display set starts empty.
                        cueBuilder.planeWidth = 0
                        cueBuilder.planeHeight = 0
                        cueBuilder.bitmapX = 0
                        cueBuilder.bitmapY = 0
                        cueBuilder.bitmapWidth = 0
                        cueBuilder.bitmapHeight = 0
                        bitmapData.reset(0)
                        cueBuilder.colorsSet = false
                        cue = bitmapCue
                    }
                    21 -> {
                        // Segments shorter than 4 bytes are skipped. The flag byte's bit 128 marks
                        // the first fragment. That fragment carries a 24-bit length that covers
                        // width and height too, so the data buffer is sized to that length minus
                        // 4. Its pixel bytes start 11 bytes into the segment: for length 100, 89
                        // bytes are copied.
                        if (length2 >= 4) {
                            buffer.skipBytes(3)
                            var segmentLength = length2 - 4
                            var hasData = true
                            if (buffer.readUnsignedByte() and 128 != 0) {
                                if (segmentLength < 7) {
                                    hasData = false
                                } else {
                                    val remainingSegmentLength = buffer.readUnsignedInt24()
                                    if (remainingSegmentLength >= 4) {
                                        cueBuilder.bitmapWidth = buffer.readUnsignedShort()
                                        cueBuilder.bitmapHeight = buffer.readUnsignedShort()
                                        bitmapData.reset(remainingSegmentLength - 4)
                                        segmentLength = length2 - 11
                                    } else {
                                        hasData = false
                                    }
                                }
                            }
                            if (hasData) {
                                val remainingSize = bitmapData.position
                                val indexCount = bitmapData.limit
                                if (remainingSize < indexCount && segmentLength > 0) {
                                    // Copying stops at the buffer's capacity, so fragment bytes
                                    // beyond the declared object length are dropped. Later
                                    // fragments append at position.
                                    val segmentLength2 = Math.min(segmentLength, indexCount - remainingSize)
                                    buffer.readBytes(bitmapData.data, remainingSize, segmentLength2)
                                    bitmapData.setPosition(remainingSize + segmentLength2)
                                }
                            }
                        }
                        cue = null
                    }
                    20 -> {
                        // The body is 2 header bytes followed by 5-byte entries, so length 12
                        // gives 2 entries. Any other remainder leaves the palette and its set flag
                        // unchanged.
                        val tableSize = length2 / 5
                        if (length2 % 5 == 2) {
                            buffer.skipBytes(2)
                            // Clearing first makes every entry not listed in this segment 0.
                            Arrays.fill(palette, 0)
                            var index = 0
                            while (index < tableSize) {
                                val paletteIndex = buffer.readUnsignedByte()
                                val y = buffer.readUnsignedByte()
                                val cb = buffer.readUnsignedByte() - 128
                                val cr = buffer.readUnsignedByte() - 128
                                val alpha = buffer.readUnsignedByte()
                                // Each entry is converted from luma and two chroma offsets, with
                                // each channel clamped to 0..255. For example, luma 128 with both
                                // chroma bytes 128 gives offsets of 0, so r = g = b = 128, and
                                // alpha 255 gives 0xFF808080.
                                val r = (y.toDouble() + 1.402 * cb.toDouble()).toInt().coerceIn(0, 255)
                                val g = (y.toDouble() - 0.34414 * cr.toDouble() - 0.71414 * cb.toDouble()).toInt().coerceIn(0, 255)
                                val b = (y.toDouble() + 1.772 * cr.toDouble()).toInt().coerceIn(0, 255)
                                // Indices beyond the palette are read but discarded, which keeps
                                // the 5-byte stride intact.
                                if (paletteIndex < palette.size) {
                                    palette[paletteIndex] = b or (alpha shl 24) or (r shl 16) or (g shl 8)
                                }
                                index++
                            }
                            cueBuilder.colorsSet = true
                        }
                        cue = null
                    }
                    22 -> {
                        // Only segments of at least 19 bytes are read. Plane width and height come
                        // first, then 11 bytes are skipped before the bitmap's x and y. A later
                        // segment of this type overwrites earlier values.
                        if (length2 >= 19) {
                            cueBuilder.planeWidth = buffer.readUnsignedShort()
                            cueBuilder.planeHeight = buffer.readUnsignedShort()
                            buffer.skipBytes(11)
                            cueBuilder.bitmapX = buffer.readUnsignedShort()
                            cueBuilder.bitmapY = buffer.readUnsignedShort()
                        }
                        cue = null
                    }
                    else -> {
                        cue = null
                    }
                }
                // Jumping to the declared end keeps the stream aligned even when a branch read
                // fewer bytes or none.
                buffer.setPosition(nextPosition)
            }
            if (cue != null) {
                cues.add(cue)
            }
        }
        // Exactly one result is emitted per call, possibly with an empty cue list, and start time
        // and duration are left unset.
        output.accept(CuesWithTiming(C.TIME_UNSET, C.TIME_UNSET, cues))
    }

    /**
     * Nothing to clear here, because parse resets the builder state at the start of each call.
     */
    override fun reset() {
    }

    /**
     * An id that is not among the snapshot's line options is rejected. A line that cannot be
     * applied directly reloads the current episode at the current position with this line chosen,
     * so it can still be rejected for a missing token.
     */
    fun selectLine(snapshot: PlayerSnapshot, requestId: String?, command: String, lineId: String): CommandResult {
        val line = snapshot.lineOptions.firstOrNull { it.id == lineId } ?: return Reject(requestId, "line_not_available")
        val id = line.id
        val url = line.url
        // && binds tighter than ||, so any resolved line applies directly, and a "direct"
        // line applies only when it needs no resolve.
        if (url != null && !url.isBlank() && (line.resolved == true || line.resolveMode == "direct" && !line.resolveRequired)) {
            return ApplyLine(requestId, id)
        }
        val episodeId = snapshot.episodeId
        val token = findEpisodeToken(episodeId)
        val position = snapshot.positionSeconds
        val series = config as CastLoadCommand?
        return buildLoad(snapshot, requestId, command, episodeId, token, id, position, series?.episodeOffset ?: 0, null)
    }

    /**
     * The target comes from the snapshot's episode list when the current episode is in it.
     * Otherwise paging decides: forward needs the stored command to report more episodes, and
     * backward needs a non-zero offset.
     */
    fun stepEpisode(snapshot: PlayerSnapshot, requestId: String?, step: Int, command: String): CommandResult {
        val episodes = snapshot.episodes
        val currentIndex = episodes.indexOfFirst { it.id == snapshot.episodeId }
        val target = if (currentIndex >= 0) {
            episodes.getOrNull(currentIndex + step)
        } else {
            null
        }
        if (target != null) {
            val series = config as CastLoadCommand?
            return loadEpisode(snapshot, requestId, command, target.id, series?.episodeOffset ?: 0, target.token)
        }
        val series = config as CastLoadCommand?
        val offset = series?.episodeOffset ?: 0
        val pageSize = series?.episodeLimit?.takeIf { it > 0 } ?: 50
        if (step > 0 && series?.episodeHasMore == true) {
            val loaded = episodes.size
            // When nothing is loaded, a whole page size is skipped instead. For example, offset 0
            // with 50 loaded asks for offset 50 and passes "51" as the episode id, with direction
            // 1.
            val nextOffset = offset + (if (loaded > 0) loaded else pageSize)
            return requestEpisodePage(snapshot, requestId, command, (nextOffset + 1).toString(), nextOffset, 1)
        }
        if (step < 0 && offset > 0) {
            // For example, offset 100 with page size 50 asks for offset 50, and offset 30 becomes
            // -20 and is clamped to 0. The old offset, as text, goes along as the episode id.
            val previousOffset = offset - pageSize
            return requestEpisodePage(snapshot, requestId, command, offset.toString(), if (previousOffset < 0) 0 else previousOffset, -1)
        }
        return Reject(requestId, if (step > 0) "next_episode_not_available" else "previous_episode_not_available")
    }

    /**
     * An unknown current line counts as index 0. For example, with 3 lines, current index 0 and
     * step -1, the target is -1, and (-1 % 3 + 3) % 3 selects index 2.
     */
    fun stepLine(snapshot: PlayerSnapshot, requestId: String?, step: Int, command: String): CommandResult {
        val lines = snapshot.lineOptions
        if (lines.size < 2) {
            return Reject(requestId, "line_not_available")
        }
        val currentIndex = lines.indexOfFirst { it.id == snapshot.lineId }
        val target = (if (currentIndex < 0) 0 else currentIndex) + step
        val size = lines.size
        // wrap around in both directions
        return selectLine(snapshot, requestId, command, lines[(target % size + size) % size].id)
    }

    companion object {
        @JvmStatic
        fun generateId(prefix: String): String {
            return "tv_" + prefix + "_" + System.currentTimeMillis()
        }
    }
}
