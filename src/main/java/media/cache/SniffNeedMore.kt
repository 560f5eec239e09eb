package media.cache

/** The bytes read so far cannot tell whether a header is there: read more. */
internal object SniffNeedMore : SniffResult
