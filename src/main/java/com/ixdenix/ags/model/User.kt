package com.ixdenix.ags.model

// 监控账号
class User(val id: Long?, val userName: String?, val userphone: String?)
