/*
 * Turns a server's certificate chain into the chain Android's trust manager extensions verify for
 * the host. Equality depends only on the identity of the trust manager.
 */
package net.ralmero

import android.net.http.X509TrustManagerExtensions
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import platform.ErrorUtils

/** Cleans certificate chains with Android's [X509TrustManagerExtensions]. */
class CertificateCleaner(
    private val trustManager: X509TrustManager,
    private val trustManagerExtensions: X509TrustManagerExtensions,
) : ErrorUtils() {
    override fun cleanCertificates(
        chain: List<X509Certificate>,
        hostname: String,
    ): List<X509Certificate> {
        val certificates = chain.toTypedArray()
        return try {
            // The auth type is always "RSA". The call returns the verified chain, which becomes
            // the result.
            trustManagerExtensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (ce: CertificateException) {
            // A trust failure is reported as SSLPeerUnverifiedException, with the original
            // exception kept as its cause.
            throw SSLPeerUnverifiedException(ce.message).apply { initCause(ce) }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two cleaners are equal only when they share the same trust manager instance. The
        // extensions object is ignored.
        return other is CertificateCleaner && other.trustManager === trustManager
    }

    override fun hashCode(): Int {
        // Uses identity hashing so that it agrees with the reference comparison in equals.
        return System.identityHashCode(trustManager)
    }
}
