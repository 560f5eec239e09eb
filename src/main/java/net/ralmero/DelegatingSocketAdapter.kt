package net.ralmero

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter.Factory as SocketAdapterFactory

/**
 * Wraps a [SocketAdapterFactory] and creates the delegate adapter lazily, the first
 * time a socket that the factory matches is seen.
 */
class DelegatingSocketAdapter(private val factory: SocketAdapterFactory) : SocketAdapter {
    /**
     * Created at most once and then returned for every later socket without checking the match
     * again.
     */
    private var delegate: SocketAdapter? = null

    /**
     * Synchronized so concurrent first calls create only one delegate.
     */
    @Synchronized
    private fun findDelegate(sslSocket: SSLSocket): SocketAdapter? {
        if (delegate == null && factory.matchesSocket(sslSocket)) {
            delegate = factory.create(sslSocket)
        }
        return delegate
    }

    override fun matchesSocket(sslSocket: SSLSocket): Boolean = factory.matchesSocket(sslSocket)

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // A no-op until the factory has matched a socket.
        findDelegate(sslSocket)?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return findDelegate(sslSocket)?.getSelectedProtocol(sslSocket)
    }

    /** Always supported; whether a socket is handled is decided per socket by the delegate. */
    override fun isSupported(): Boolean = true
}
