/*
 * Lets OkHttp configure Conscrypt sockets through Conscrypt's static helpers. On matching sockets
 * it turns on session tickets and sets ALPN protocols, and it reads the chosen protocol back.
 */
package net.ralmero

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import okhttp3.Protocol
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.platform.Platform as PlatformSupport
import okhttp3.internal.platform.ConscryptPlatform as ConscryptSupport

/** [SocketAdapter] for Conscrypt sockets. */
@Suppress("unused")
class ConscryptSocketAdapter : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>,
    ) {
        // Sockets that are not Conscrypt sockets are skipped, so nothing is configured on them.
        if (matchesSocket(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true)
            Conscrypt.setApplicationProtocols(
                sslSocket,
                PlatformSupport.alpnProtocolNames(protocols).toTypedArray()
            )
        }
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Sockets from any other provider always give null here.
        if (matchesSocket(sslSocket)) {
            return Conscrypt.getApplicationProtocol(sslSocket)
        }
        return null
    }

    override fun isSupported(): Boolean {
        return ConscryptSupport.isSupported
    }
}
