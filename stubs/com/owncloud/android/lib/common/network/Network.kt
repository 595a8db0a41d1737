package com.owncloud.android.lib.common.network

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory

/*
 * Stand-in for the ownCloud library's TLS helpers. The stand-in client works on a local folder
 * (see OwnCloudClient), so no TLS connection is made and no certificate is ever refused.
 */

/** A server certificate that failed its checks, with the reasons found. */
class CertificateCombinedException(
    val serverCertificate: X509Certificate,
    val hostInUrl: String?,
    val sslPeerUnverifiedException: SSLPeerUnverifiedException? = null,
    val certPathValidatorException: CertPathValidatorException? = null,
    val certificateExpiredException: CertificateExpiredException? = null,
    val certificateNotYetValidException: CertificateNotYetValidException? = null,
    val otherCertificateException: CertificateException? = null
) : RuntimeException("Certificate of $hostInUrl not trusted")

object NetworkUtils {
    /** The certificates of the servers the user trusts. */
    private var mKnownServersStore: KeyStore? = null
    /** Never built: the local folder needs no TLS socket. */
    private var mAdvancedSslSocketFactory: SSLSocketFactory? = null

    /** Registering makes sure the known-servers store exists (empty at first). */
    @JvmStatic
    fun registerAdvancedSslContext(register: Boolean, context: Context) {
        // The library also puts its own https socket factory in place (false restores the default
        // one) and loads the known servers from a file; here false does nothing and the store is
        // kept only in memory.
        if (register && mKnownServersStore == null) {
            mKnownServersStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        }
    }
}
