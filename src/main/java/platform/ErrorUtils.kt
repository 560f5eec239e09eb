package platform

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import okhttp3.internal.tls.CertificateChainCleaner

/** OkHttp's [CertificateChainCleaner] for cleaners that work on X.509 chains. */
abstract class ErrorUtils : CertificateChainCleaner() {
    abstract fun cleanCertificates(chain: List<X509Certificate>, hostname: String): List<X509Certificate>

    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> =
        cleanCertificates(chain.map { it as X509Certificate }, hostname)
}
