package com.ixdenix.ags.repo.net.model

//联系人
class ConcatPhoneInfo(
        val concatPhone: String
)
