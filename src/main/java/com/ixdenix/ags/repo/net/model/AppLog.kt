/*
 * Holds one log record: type, time, note, file name, device and build details, app version and
 * user id.
 */
package com.ixdenix.ags.repo.net.model

//日志
class AppLog(
        val type: Int,
        val logTime: Long,
        val note: String,
        val fileName: String,
        val flavor: String,
        val abi: String,
        val versionRelease: String,
        val version: String
, val model: String
, val product: String
, val manufacturer: String
, val appCode: String
, val appVersion: String
, val userId:Long
){
        /**
         * Starts empty because it is not a constructor argument, so it is set afterwards.
         */
        var fileUrl :String = ""
}
