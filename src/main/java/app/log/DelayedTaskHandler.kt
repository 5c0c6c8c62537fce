/*
 * Schedules callbacks by integer id on a Handler, with a pending list guarded by its own lock so
 * that each id has at most one waiting task. schedule posts an empty message whose what is the id,
 * handleMessage matches that id back to the task and runs its callback, and cancel removes both
 * the list entry and the queued message.
 */
package app.log

import android.os.Handler
import android.os.Message

class DelayedTaskHandler : Handler() {
    private val pending: MutableList<DelayedTask> = ArrayList()

    fun schedule(call: DelayedTask) {
        synchronized(pending) {
            // A second schedule call with an id that is already pending is ignored, so the first
            // call's delay and callback stay in effect.
            val existing: Boolean = run {
                for (pend in pending) {
                    if (pend.taskId == call.taskId) return@run true
                }
                false
            }
            if (!existing) {
                pending.add(call)
                sendEmptyMessageDelayed(call.taskId, call.delay)
            }
        }
    }

    override fun handleMessage(msg: Message) {
        synchronized(pending) {
            for (i in pending.indices) {
                val pend = pending[i]
                if (msg.what == pend.taskId) {
                    pending.removeAt(i)
                    pend.callback(pend.taskId)
                    return
                }
            }
        }
    }

    fun cancel(id: Int) {
        synchronized(pending) {
            for (task in ArrayList(pending)) {
                if (task.taskId == id) {
                    pending.remove(task)
                    removeMessages(id)
                    return
                }
            }
        }
    }

    class DelayedTask(val taskId: Int, val delay: Long, val callback: (Int) -> Unit)
}
