/*
 * Lets OkHttp drive ALPN through Android's platform SSLSockets API. Configuration prepares the
 * socket, writes the protocol list into its SSL parameters and stores them back. The negotiated
 * protocol is read back afterwards.
 */
package net.ralmero

import android.os.Build
import okhttp3.internal.platform.Platform as PlatformSupport
import compat.SocketSupport
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.SocketAdapter

/** [SocketAdapter] for Android's `SSLSockets` API (API 29+). */
@Suppress("unused")
class AndroidSocketAdapter : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return android.net.ssl.SSLSockets.isSupportedSocket(sslSocket)
    }

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        try {
            SocketSupport.prepareSocket(sslSocket)
            val params = sslSocket.sslParameters
            // Protocols are turned into their ALPN name strings before being set.
            params.applicationProtocols =
                PlatformSupport.alpnProtocolNames(protocols).toTypedArray()
            // Writing the parameters back is what applies the protocol list to the socket.
            sslSocket.sslParameters = params
        } catch (e: IllegalArgumentException) {
            throw IOException("Android internal error", e)
        }
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val protocol = sslSocket.applicationProtocol
        // A null and an empty protocol both mean none was negotiated, and both map to null.
        if (protocol == null || protocol == "") return null

        return protocol
    }

    override fun isSupported(): Boolean {
        // Both conditions are needed, because the SSLSockets API first appears at API level 29.
        return PlatformSupport.isAndroid && Build.VERSION.SDK_INT >= 29
    }
}
