package media.cache

/** The stream starts after [headerSize] bytes of image header. */
internal data class SniffFound(val headerSize: Int) : SniffResult
