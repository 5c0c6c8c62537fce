package app.protocol

import app.data.RsaSigner
import java.security.PrivateKey

object Signer {
    private var privateKey: PrivateKey? = null

    // Returns the raw id bytes and their signature, or nulls when no key is loaded
    fun signChallenge(rcId: String): Pair<ByteArray?, ByteArray?> {
        val key = privateKey ?: return null to null
        // UTF-8 is fixed so the signed bytes never depend on the platform's default charset.
        val rawData = rcId.toByteArray(Charsets.UTF_8)
        return rawData to RsaSigner.sign(key, rawData)
    }
}
