package com.ixdenix.ags.model

// 未读公告数: count1 告警, count2 通知
class BulletinState(val count1: Int, val count2: Int)
