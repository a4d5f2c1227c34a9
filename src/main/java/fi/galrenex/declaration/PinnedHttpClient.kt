package fi.galrenex.declaration

import android.content.Context
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Every request goes through a client from build(pin): with a pin, only the certificate whose
 * SHA-256 is that pin is trusted; without one, the platform's trust.
 */
object PinnedHttpClient {
    @Volatile
    private var shared: OkHttpClient? = null

    /** Prepares the client whose pool and dispatcher every built client shares. */
    fun initialize(context: Context) {
        if (shared == null) shared = OkHttpClient()
    }

    fun build(pin: String): OkHttpClient {
        val base = shared ?: OkHttpClient().also { shared = it }
        if (pin.isEmpty()) return base
        val trust = PinTrustManager(JoinProtocol.pin(pin))
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return base.newBuilder().sslSocketFactory(ssl.socketFactory, trust).build()
    }

    private class PinTrustManager(private val pin: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("Asiakasvarmenteita ei hyvaksyta")

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("Varmenne puuttuu")
            val hash = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                .joinToString("") { "%02x".format(it) }
            if (hash != pin) throw CertificateException("Varmenne ei vastaa kiinnitettya SHA-256-arvoa")
            leaf.checkValidity()
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
