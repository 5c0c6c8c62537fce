package com.ixdenix.ags.model

// 二维码内容: type "ac" 账号, "te" 文本
class QrCodeModel {
    class Result(@JvmField val type: String, @JvmField val id: Long, @JvmField val name: String)

    class QrResult(val id: Long, val name: String)
}
