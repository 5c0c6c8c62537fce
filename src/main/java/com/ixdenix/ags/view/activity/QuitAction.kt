/*
 * Quit callback that stops voice output, disconnects the controller, then ends the process.
 */
package com.ixdenix.ags.view.activity

import app.viewmodel2.DroneModel
import app.voice.VoiceService
import kotlin.system.exitProcess

object QuitAction:()->Unit{
    override fun invoke() {
        VoiceService.stop()
        DroneModel.disconnectController()
        exitProcess(0)
    }
}
