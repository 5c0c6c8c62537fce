package com.ixdenix.ags.model

// 机群账户
class TftzAccount(val accountId: Long, val accountName: String)
