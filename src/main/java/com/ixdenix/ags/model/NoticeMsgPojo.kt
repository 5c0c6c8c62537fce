package com.ixdenix.ags.model

/**
 * Equality covers every field, so one bulletin compares unequal once isRead changes.
 */
data class NoticeMsgPojo(
        val publishTime : String, // 发布时间
        val bulletinContent : String, //内容
        val publishAccountName : String, //发布人账户名称
        val isRead : Boolean, //是否已读
        val bulletinId : Long, // 公告id
        val publishUserName : String, //发布人名称
        val bulletinTitle:String   //公告标题
)
