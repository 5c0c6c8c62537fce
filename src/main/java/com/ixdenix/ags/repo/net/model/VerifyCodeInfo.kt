/*
 * Holds verification code type constants in a companion object; the class itself has no other
 * members.
 */
package com.ixdenix.ags.repo.net.model

//验证码类型
class VerifyCodeInfo {
    companion object {
        const val MOBILE_LOGIN = 1
        const val ACCOUNT_REGISTER = 2
        const val RESET_PASSWORD = 3
        /**
         * Has the same value 3 as RESET_PASSWORD, so the two cannot be told apart by value.
         */
        const val CHANGE_PASSWORD = 3
        const val COMMIT_INFO = 4
        const val CREAT_MEMBER = 5
        const val CHANGE_ACCOUNT_FIRST = 6
        const val CHANGE_ACCOUNT_SECOND = 7
        const val BIND_PHONE_EMAIL = 8
        /**
         * Has the same value 2 as ACCOUNT_REGISTER.
         */
        const val CHECK_REGISTER = 2   // 只是检测用户是否注册过的
    }
}
