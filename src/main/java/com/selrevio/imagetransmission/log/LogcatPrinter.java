package com.selrevio.imagetransmission.log;

import android.util.Log;

/**
 * Writes one log line to the platform log.
 */
class LogcatPrinter {

    void print(int level, String tag, String message) {
        Log.println(level, tag, message == null ? "null" : message);
    }
}
