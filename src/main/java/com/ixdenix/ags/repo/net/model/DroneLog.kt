/*
 * Records one drone log entry: its creation time, URL and drone id.
 */
package com.ixdenix.ags.repo.net.model

class DroneLog(val createTime:Long,
                val url:String,
                val droneId:String
)
