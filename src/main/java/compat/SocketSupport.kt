package compat

import android.net.ssl.SSLSockets
import javax.net.ssl.SSLSocket

/** Socket set-up the platform adapters share before the ALPN list is set. */
object SocketSupport {
    /** Turns on session tickets on an Android platform socket (API 29+). */
    fun prepareSocket(sslSocket: SSLSocket) {
        SSLSockets.setUseSessionTickets(sslSocket, true)
    }
}
