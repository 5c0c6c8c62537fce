/*
 * Calls AgsNet.service.getVerifyCode with phone, type and AgsNet.smsSender, and returns nothing.
 */
package app.ags.net

internal class VerifyCodeContinuation(
    val phone: String,
    val type: Int
) {
    suspend operator fun invoke() {
        AgsNet.service.getVerifyCode(
            phone,
            type,
            AgsNet.smsSender
        )
    }
}
