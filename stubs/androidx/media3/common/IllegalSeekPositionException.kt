// Stand-in for Media3's IllegalSeekPositionException (outside code, not served).
package androidx.media3.common

/**
 * Carries no timeline, window index or position, unlike Media3's.
 */
class IllegalSeekPositionException : IllegalStateException()
