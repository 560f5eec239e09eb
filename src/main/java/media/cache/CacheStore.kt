package media.cache

/** Size of the leading header skipped for each URI, shared by all data sources. */
internal class CacheStore {
    /**
     * Header size per URI; zero means no header was found.
     */
    private val entries = mutableMapOf<String, Int>()

    /**
     * Synchronized because one store is shared across data sources.
     */
    @Synchronized
    operator fun get(uri: String): Int? = entries[uri]

    @Synchronized
    operator fun set(uri: String, cachedBytes: Int) {
        entries[uri] = cachedBytes
    }
}
