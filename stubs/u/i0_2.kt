// Stand-in for Media3's PlaybackException (shortened name u.i0_2; outside code, not served): `f` is the error code (2004 ERROR_CODE_IO_BAD_HTTP_STATUS ...).
package u

class i0_2(message: String?, cause: Throwable?, val f: Int) : Exception(message, cause)
