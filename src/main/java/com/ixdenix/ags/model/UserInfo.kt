/*
 * The logged-in user; every permission check here goes through hasAuth, which reads userAuth as
 * plain text.
 */
package com.ixdenix.ags.model

// 登录用户
class UserInfo(
    val userId: Long,
    val userName: String,
    var userHeadUrl: String,
    val userPhone: String?,
    val email: String?,
    var concatPhone: String?,
    val accountId: Long,
    val accountType: Int,
    val userType: Int,
    val userAuth: String?,
    val hasPwd: Int,
    val personStatus: Int,
    val teamType: Int,
    val isTop: Boolean,
    val isMaker: Boolean,
    val isServiceProvider: Boolean,
    var token: String,
    var refreshToken: String
) {
    /**
     * True when userAuth contains AUTH.ALL or the given code as a substring; a null userAuth is
     * read as empty.
     */
    private fun hasAuth(code: String): Boolean =
        userAuth.orEmpty().run { contains(AUTH.ALL) || contains(code) }

    /**
     * The checks below differ only in the AUTH code they pass.
     */
    fun hasOrderPermission(): Boolean = hasAuth(AUTH.RWGL)

    fun hasUserManagePermission(): Boolean = hasAuth(AUTH.ZHGL)

    fun hasEployeePermission(): Boolean = hasAuth(AUTH.CYGL)

    /** Advanced drone parameters (the technician's right). */
    fun canTuneAdvParam(): Boolean = hasAuth(AUTH.JSGG)
}
