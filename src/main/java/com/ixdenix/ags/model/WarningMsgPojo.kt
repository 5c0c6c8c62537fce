/*
 * Holds one warning message as an immutable data class, so equals, hashCode, toString and copy are
 * generated from all eleven constructor properties.
 */
package com.ixdenix.ags.model

data class WarningMsgPojo(val createTime: String,
                            val droneId: String,
                            val zzAccountName: String,
                            val oddType: String,
                            val oddPlace: String,
                            val oddDes: String,
                            val isRead: Int,    //0 : 未读, 1 : 已读
                            val droneName: String,
                            val oprUserName: String,
                            val yyAccountName: String,
                            val oddBulletinId: Long){

    /**
     * Compile-time integer constants 1 through 5, shared by all instances rather than stored per
     * message.
     */
    companion object{
        const val QRJFQ = 1
        const val QFYC = 2
        const val ZWBF = 3
        const val TQYC = 4
        const val MSBF = 5
    }
}
