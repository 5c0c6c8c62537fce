package com.selrevio.imagetransmission.contract.protocol.osd

/** The remote controller's channel values as the OSD stream reports them (OsdStreamParser, command 0x09). */
class RcChannel {
    var controlRoll = 0
    var controlPitch = 0
    var controlThrottle = 0
    var controlYaw = 0
    var rcChannel5 = 0
    var rcChannel6 = 0
    var rcChannel7 = 0
    var rcChannel8 = 0
    var rcChannel9 = 0
    var rcChannel10 = 0
    var rcChannel11 = 0
    var rcChannel12 = 0
    var rcChannel13 = 0
    var rcChannel14 = 0
    var rcChannel15 = 0
    var rcChannel16 = 0
    var rcRssi = 0
}
