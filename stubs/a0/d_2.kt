// Stand-in for three Media3 types under one shortened name a0.d_2 (outside code, not served): HttpDataSource.RequestProperties
// (`g` the headers, `h` their snapshot), DefaultDataSource.Factory (context, upstream) and the filtering playlist parser
// factory (parser, kind, stream keys). d_2(upstreamFactory) is where the app joins its own data source: every source is a
// media.cache.CachingDataSource over one shared CacheStore.
package a0

import android.content.Context
import android.util.Log
import androidx.media3.datasource.DataSource
import g0.t_2
import media.cache.CacheStore
import media.cache.CachingDataSource

class d_2 : t_2, DataSource.Factory {
    val g: MutableMap<String, String> = HashMap()
    /** Taken by the next request; cleared when the headers change. */
    var h: Map<String, String>? = null
    private val makeSource: (() -> DataSource)?
    private val baseParser: t_2?

    constructor() : super() {
        makeSource = null
        baseParser = null
    }

    constructor(context: Context, upstream: DataSource.Factory) : super() {
        // Gives back the upstream source itself, unlike Media3's DefaultDataSource.Factory, which
        // wraps it in a DefaultDataSource that can also read files, assets and content URIs.
        makeSource = upstream::createDataSource
        baseParser = null
    }

    constructor(upstream: DataSource.Factory) : super() {
        makeSource = {
            CachingDataSource(upstream, store::get) { uri, headerBytes ->
                store[uri] = headerBytes
                Log.i("CachingDataSource", "$uri: $headerBytes-byte header skipped")
            }
        }
        baseParser = null
    }

    /** Keeps every rendition: the stream keys pick none out. */
    constructor(base: t_2, kind: Int, streamKeys: List<*>) : super() {
        makeSource = null
        baseParser = base
    }

    override fun createDataSource(): DataSource = checkNotNull(makeSource)()

    override fun parse(playlistUri: android.net.Uri, text: String): Playlist =
        baseParser?.parse(playlistUri, text) ?: super.parse(playlistUri, text)

    private companion object {
        val store = CacheStore()
    }
}
