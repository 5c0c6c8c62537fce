/*
 * Static logging facade: each level method funnels into log(), which may append the line to a file
 * through LogWriter and then prints it through LogcatPrinter. File output stays off until
 * setWriteLogEnabled(true), which creates the single writer. setLogEnable turns console output off
 * for every level except ERROR and ASSERT.
 */
package com.selrevio.imagetransmission.log;

import android.util.Log;

  public class Logcat {
    public static final String LOG_FOLDER = "SLog";

    private static final String PROCESS_NAME = "com.selrevio.imagetransmission";
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int ASSERT = Log.ASSERT;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    private static final String TAG = "Logcat";

    private static LogWriter sLogWriter;
    private static boolean sWriteLogEnable = false;
    private static boolean sLogEnable = true;
    private static final LogcatPrinter sLogcatPrinter = new LogcatPrinter();


    private Logcat() {
    }

    public static void v(String message) {
      log(Log.VERBOSE, TAG, message);
    }

    public static void v(String tag, String message) {
      log(Log.VERBOSE, tag, message);
    }

    public static void d(String message) {
      log(Log.DEBUG, TAG, message);
    }

    public static void d(String tag, String message) {
      log(Log.DEBUG, tag, message);
    }

    /**
     * Only the throwable's stack frames are appended, one per line, after the bracketed message;
     * its own message and cause are not included.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] sts = throwable.getStackTrace();
        for (StackTraceElement st : sts) {
            sb.append(st.toString());
            sb.append("\n");
        }
        log(Log.DEBUG, tag, "[" + msg + "]" + sb.toString());
    }

    public static void i(String message) {
      log(Log.INFO, TAG, message);
    }

    public static void i(String tag, String message) {
      log(Log.INFO, tag, message);
    }

    public static void w(String message) {
      log(Log.WARN, TAG, message);
    }

    public static void w(String tag, String message) {
      log(Log.WARN, tag, message);
    }

    public static void e(String message) {
      log(Log.ERROR, TAG, message);
    }

    public static void e(String tag, String message) {
      log(Log.ERROR, tag, message);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] sts = throwable.getStackTrace();
        for (StackTraceElement st : sts) {
            sb.append(st.toString());
            sb.append("\n");
        }
        log(Log.ERROR, tag, "[" + msg + "]" + sb.toString());
    }


    private static void log(int level, String tag, String message) {
      // File writing depends only on sWriteLogEnable and the writer, not on sLogEnable, so lines
      // still reach the file when console output is off.
      if (sLogWriter != null & sWriteLogEnable) {
        sLogWriter.writeLog(level, tag, message);
      }
      // Android level values rise from VERBOSE to ASSERT, so ERROR and ASSERT are always printed,
      // while VERBOSE to WARN are dropped when logging is disabled.
      if (level < ERROR && !isLogEnable()) {
        return;
      }

      sLogcatPrinter.print(level, tag, message);
    }



    public static void setWriteLogEnabled(boolean enabled) {
      sWriteLogEnable = enabled;
      // The writer is created once and kept when logging is disabled, so re-enabling reuses its
      // file and thread.
      if (enabled && sLogWriter == null) {
        sLogWriter = new LogWriter(PROCESS_NAME, null);
      }
    }

    public static void setWriteLogEnabled(String prefix, boolean enabled) {
        sWriteLogEnable = enabled;
        // The prefix takes effect only if this call creates the writer; a later call with another
        // prefix keeps the first file name.
        if (enabled && sLogWriter == null) {
            sLogWriter = new LogWriter(PROCESS_NAME, prefix);
        }
    }

    public static boolean isWriteLogEnabled() {
      return sWriteLogEnable;
    }

    public static boolean isLogEnable() {
        return sLogEnable;
    }

    public static void setLogEnable(boolean sLogEnable) {
        Logcat.sLogEnable = sLogEnable;
    }

}
