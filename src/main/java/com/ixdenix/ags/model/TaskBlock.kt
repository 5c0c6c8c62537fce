package com.ixdenix.ags.model

class TaskBlock(
    var isCheck: Boolean,//是否勾选
    var blocks: Block//地块
)
