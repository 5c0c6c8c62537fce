/*
 * Forwards phone, code and type to checkVerifyCode; nothing is returned, and exceptions reach the
 * caller.
 */
package app.ags.net

suspend fun checkVerifyCodeCoroutine(phone: String, code: String, type: Int) {
    getService().checkVerifyCode(phone, code, type)
}
