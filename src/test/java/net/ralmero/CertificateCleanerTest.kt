/*
 * Tests CertificateCleaner built from a trust manager and the X509TrustManagerExtensions that
 * wraps it. HostTrustManager decides by host name alone, so each test picks a passing or a failing
 * check just by the host it passes. Equality of cleaners depends on which trust manager they wrap.
 */
package net.ralmero

import android.net.http.X509TrustManagerExtensions
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trusts chains for "trusted.test" only, through the method X509TrustManagerExtensions calls. */
class HostTrustManager : X509TrustManager {
    /**
     * Returns the chain unchanged for the one accepted host, so the empty chains used in the tests
     * are enough.
     */
    fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, host: String): List<X509Certificate> {
        if (host != "trusted.test") throw CertificateException("untrusted $host")
        return chain.toList()
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
    /**
     * The two-argument checks accept everything, so a rejection can only come from the host-aware
     * check above.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}

@RunWith(RobolectricTestRunner::class)
class CertificateCleanerTest {
    private fun cleaner(tm: X509TrustManager) = CertificateCleaner(tm, X509TrustManagerExtensions(tm))

    @Test
    fun cleanersOnOneTrustManagerAreEqual() {
        val tm = HostTrustManager()
        assertEquals(cleaner(tm), cleaner(tm))
        assertEquals(cleaner(tm).hashCode(), cleaner(tm).hashCode())
        // Two HostTrustManager instances give unequal cleaners, so equality goes by trust manager
        // instance, not by type.
        assertNotEquals(cleaner(tm), cleaner(HostTrustManager()))
    }

    @Test
    fun untrustedChainBecomesPeerUnverified() {
        val cleaner = cleaner(HostTrustManager())
        assertEquals(listOf<X509Certificate>(), cleaner.clean(listOf(), "trusted.test"))
        // A rejected chain surfaces as SSLPeerUnverifiedException carrying the
        // CertificateException as its cause.
        val e = assertThrows(SSLPeerUnverifiedException::class.java) { cleaner.clean(listOf(), "other.test") }
        assertTrue(e.cause is CertificateException)
    }
}
