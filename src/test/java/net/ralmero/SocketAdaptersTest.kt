/*
 * Tests the ALPN socket adapters against real Conscrypt and BouncyCastle JSSE sockets. Each
 * adapter writes application protocol names only into sockets of its own provider and leaves other
 * sockets untouched. DelegatingSocketAdapter builds its delegate from a factory only when a
 * matching socket appears, and builds it only once.
 */
package net.ralmero

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jsse.BCSSLSocket
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.conscrypt.Conscrypt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SocketAdaptersTest {
    /**
     * HTTP_1_0 gets no ALPN name, so these three protocols become ["http/1.1", "h2"] on the
     * socket.
     */
    private val protocols = listOf(Protocol.HTTP_1_0, Protocol.HTTP_1_1, Protocol.HTTP_2)

    private fun conscryptSocket(): SSLSocket {
        // init with nulls uses the provider's default key managers, trust managers and random
        // source.
        val context = SSLContext.getInstance("TLS", Conscrypt.newProvider())
        context.init(null, null, null)
        return context.socketFactory.createSocket() as SSLSocket
    }

    /**
     * BouncyCastle JSSE sockets are not Conscrypt sockets, so they serve as the non-matching case.
     */
    private fun otherSocket(): SSLSocket {
        val context = SSLContext.getInstance("TLS", BouncyCastleJsseProvider(BouncyCastleProvider()))
        context.init(null, null, null)
        return context.socketFactory.createSocket() as SSLSocket
    }

    @Test
    fun conscryptSocketGetsAlpnNamesAndOtherSocketIsLeftAlone() {
        val adapter = ConscryptSocketAdapter()
        val conscrypt = conscryptSocket()
        adapter.configureTlsExtensions(conscrypt, "example.test", protocols)
        assertArrayEquals(arrayOf("http/1.1", "h2"), Conscrypt.getApplicationProtocols(conscrypt))

        val other = otherSocket()
        // A non-Conscrypt socket keeps an empty protocol list and reports no selected protocol.
        adapter.configureTlsExtensions(other, "example.test", protocols)
        assertArrayEquals(arrayOf<String>(), other.sslParameters.applicationProtocols)
        assertNull(adapter.getSelectedProtocol(other))
    }

    @Test
    fun bouncyCastleSocketGetsAlpnNames() {
        val socket = otherSocket()
        // The host name may be null here.
        BouncyCastleSocketAdapter().configureTlsExtensions(socket, null, protocols)
        assertArrayEquals(arrayOf("http/1.1", "h2"), (socket as BCSSLSocket).parameters.applicationProtocols)
    }

    @Test
    fun delegatingAdapterCreatesItsDelegateOnce() {
        var creates = 0
        val factory = object : DeferredSocketAdapter.Factory {
            // Matches only Conscrypt sockets, and each call to create is counted.
            override fun matchesSocket(sslSocket: SSLSocket) = Conscrypt.isConscrypt(sslSocket)
            override fun create(sslSocket: SSLSocket): SocketAdapter {
                creates++
                return ConscryptSocketAdapter()
            }
        }
        val adapter = DelegatingSocketAdapter(factory)
        // A non-matching socket must not cause a delegate to be created.
        adapter.configureTlsExtensions(otherSocket(), null, protocols)
        assertEquals(0, creates)

        val first = conscryptSocket()
        val second = conscryptSocket()
        adapter.configureTlsExtensions(first, null, protocols)
        // The delegate made for the first socket is reused for the second. It still applies that
        // call's own list, so the second socket gets only "h2".
        adapter.configureTlsExtensions(second, null, listOf(Protocol.HTTP_2))
        assertEquals(1, creates)
        assertArrayEquals(arrayOf("h2"), Conscrypt.getApplicationProtocols(second))
    }
}
