package app.timer

import java.util.Timer

object Timers {
    /** A timer thread, named when a name is given. */
    fun create(name: String?, daemon: Boolean): Timer = if (name == null) Timer(daemon) else Timer(name, daemon)
}
