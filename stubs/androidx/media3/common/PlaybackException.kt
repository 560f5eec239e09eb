// Stand-in for Media3's PlaybackException (outside code, not served): errorCode is one of its codes (2004
// ERROR_CODE_IO_BAD_HTTP_STATUS ...).
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause)
