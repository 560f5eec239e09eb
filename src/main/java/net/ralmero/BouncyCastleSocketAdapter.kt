/*
 * Lets OkHttp set and read ALPN protocols on BouncyCastle JSSE sockets through their own parameter
 * objects, instead of the standard SSLParameters.
 */
package net.ralmero

import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.platform.Platform as PlatformSupport
import okhttp3.internal.platform.BouncyCastlePlatform as BouncyCastleSupport

/** [SocketAdapter] for BouncyCastle's [BCSSLSocket]. */
@Suppress("unused")
class BouncyCastleSocketAdapter : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // Sockets of any other type are left unchanged, and the check also guards the cast below.
        if (matchesSocket(sslSocket)) {
            val bcSocket = sslSocket as BCSSLSocket
            // The parameters are fetched, changed in place by apply, and then assigned back so the
            // socket uses the new ALPN list.
            bcSocket.parameters =
                bcSocket.parameters.apply { applicationProtocols = PlatformSupport.alpnProtocolNames(protocols).toTypedArray() }
        }
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val protocol = (sslSocket as BCSSLSocket).applicationProtocol
        // An empty protocol name is treated like null, meaning nothing was negotiated.
        if (protocol == null || protocol == "") return null

        return protocol
    }

    override fun isSupported(): Boolean {
        return BouncyCastleSupport.isSupported
    }
}
