/*
 * Registers a boolean device listener before running the caller's block, then succeeds on true and
 * fails on false; handleResult removes the listener.
 */
package app.device.task

import app.protocol.Device
import app.viewmodel.CheckTask

class ListenBlockTask(private val device: Device,private val block:()->Unit): CheckTask() {

    private val listener={ b:Boolean ->
        completeWith(if(b) 1 else -1)
    }
    override fun handleResult(i: Int): Pair<Boolean, String?> {
        device.removeListener(listener)
        return (i>0) to null
    }

    override fun checkPrecondition(): Pair<Boolean, String?> {
        device.addListener(listener)
        block()
        return  true to null
    }
}
