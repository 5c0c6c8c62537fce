package com.selrevio.imagetransmission.contract.protocol.osd

/** The drone's position as the OSD stream reports it (OsdStreamParser, command 0x07). */
class GlobalPosition {
    var lat = 0f
    var lon = 0f
    var bootTime = 0L
    var altRel = 0f
    var altMsl = 0f
    var hdg = 0
    var homeCourse: Short = 0
    var homeHeading = 0
    var homeDistance = 0L
    var flightDistance = 0L
}
