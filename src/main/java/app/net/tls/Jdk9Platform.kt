/*
 * Negotiates the application protocol through the SSLSocket API that exists from Java 9 on.
 * Availability is computed once in the companion, and buildIfAvailable returns null where the API
 * is absent. configureTls offers the protocol names, and getSelectedProtocol reads the negotiated
 * result.
 */
package app.net.tls

import app.net.TlsProtocol
import javax.net.ssl.SSLSocket

open class Jdk9Platform: Platform() {

    companion object {

        /**
         * A version such as "1.8" does not parse as an integer, so availability falls back to
         * probing for getApplicationProtocol by reflection. A parseable "8" gives false without
         * probing.
         */
        val isAvailable = System.getProperty("java.specification.version")?.toIntOrNull()?.let { it >= 9 } ?: try {
            SSLSocket::class.java.getMethod("getApplicationProtocol")
            true
        } catch (e: NoSuchMethodException) {
            false
        }

        fun buildIfAvailable() = if (isAvailable) Jdk9Platform() else null
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val applicationProtocol: String?
        try {
            applicationProtocol = sslSocket.applicationProtocol
        } catch (e: UnsupportedOperationException) {
            return null
        }

        return when (applicationProtocol) {
            // An empty string means nothing was negotiated, so it maps to null just like a null
            // value does.
            null, "" -> null
            else     -> applicationProtocol
        }
    }

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<TlsProtocol>) {
        // The parameters are a copy, so they must be set back on the socket to take effect.
        val sslParameters = sslSocket.sslParameters
        sslParameters.applicationProtocols = protocolNames(protocols).toTypedArray()
        sslSocket.sslParameters = sslParameters
    }
}
