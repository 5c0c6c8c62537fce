package com.ixdenix.ags.repo.net.model

//身份证认证
class IdentifyInfo(
        val contactName: String,
        val idcardNum: String,
        val idcardFrontPic: String,
        val idcardReversePic: String,
        val idcardWithPerson:String
)
