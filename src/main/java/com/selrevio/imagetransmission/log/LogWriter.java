/*
 * Appends formatted log lines to a file on external storage, with the file I/O kept off the
 * calling thread. writeLog builds each line on the caller's thread. The line holds the time,
 * process and thread ids, level, tag and the source position of the code that called Logcat. It is
 * then posted to FileWriteHandler, which runs on its own HandlerThread and appends the line to the
 * current file. The file moves to a new timestamped name once it passes 10 MB.
 */
package com.selrevio.imagetransmission.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

  class LogWriter {

    private Date currentDate;
    private SimpleDateFormat dateFormat;
    private FileWriteHandler writerHandler;

    public LogWriter(String folder, String prefix) {
      if (TextUtils.isEmpty(folder)) {
        folder = "siyi";
      }
      currentDate = new Date();
      dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
      HandlerThread handlerThread = new HandlerThread("LogWriter");
      handlerThread.start();
      // The HandlerThread is started before its looper is taken for the handler; each LogWriter
      // gets its own thread.
      writerHandler = new FileWriteHandler(handlerThread.getLooper(), folder, prefix);
    }

    /**
     * Skips frames until the first Logcat frame, then returns the first frame after that run,
     * which is the code that called Logcat. Example: frames 0–1 in Thread and LogWriter, 2–3 in
     * Logcat and 4 in the caller give 4. With no Logcat frame it returns 0.
     */
    private int findCallerIndex(StackTraceElement[] stacks) {
      boolean isLogCat = false;
      for (int i = 0; i < stacks.length; i++) {
        if(!isLogCat) {
          if (stacks[i].getClassName().equals(Logcat.class.getName())) {
            isLogCat = true;
          }
        }else {
          if (!stacks[i].getClassName().equals(Logcat.class.getName())) {
            return i;
          }
        }
      }
      return 0;
    }

    private String simpleClassName(String className) {
      // "com.a.Foo" gives "Foo"; with no dot, lastIndexOf returns -1 and the whole name is kept.
      return className.substring(className.lastIndexOf(".") + 1);
    }

    private String levelName(int level) {
      switch (level) {
        case Log.VERBOSE: return "VERBOSE";
        case Log.DEBUG: return "DEBUG";
        case Log.INFO: return "INFO";
        case Log.WARN: return "WARN";
        case Log.ERROR: return "ERROR";
        case Log.ASSERT: return "ASSERT";
        default: return "UNKNOWN";
      }
    }

    public void writeLog(int level, String tag, String message) {
      String time;
      // SimpleDateFormat and the shared Date are not safe for concurrent use, so formatting is
      // serialized on this writer.
      synchronized (this) {
        currentDate.setTime(System.currentTimeMillis());
        time = dateFormat.format(currentDate);
      }
      int pid = Process.myPid();
      int tid = Process.myTid();
      String _level = levelName(level);

      StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
      int callerIndex = findCallerIndex(stacks);
      String callerFile = stacks[callerIndex].getFileName();
      int callerLine = stacks[callerIndex].getLineNumber();
      String callerClass = simpleClassName(stacks[callerIndex].getClassName());
      String callerMethod = stacks[callerIndex].getMethodName();

      // Line shape: time, pid-tid, LEVEL/tag, file[line], Class.method, then the message and a
      // newline.
      Message msg = writerHandler.obtainMessage(1,
          time + " " + pid + "-" + tid + " " + _level + "/" + tag + ": " + callerFile + "[" + callerLine + "]: " + callerClass
              + "." + callerMethod + " " + message + "\n");
      writerHandler.sendMessage(msg);
    }

    private static class FileWriteHandler extends Handler {

      private final String processName;
      private String filePath;
      private final String prefix;
      private final SimpleDateFormat fileNameFormat;

      public FileWriteHandler(Looper looper, String processName, String prefix) {
        super(looper);
        this.processName = processName;
        fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        this.prefix = prefix;
        // The path is the external storage root, then LOG_FOLDER, the folder name passed in, and
        // [prefix_]yyyyMMddHHmmss.log. A null or empty prefix drops both the prefix and the
        // underscore.
        filePath = buildFilePath(prefix);
      }

      private String buildFilePath(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sb.append(File.separator);
        sb.append(Logcat.LOG_FOLDER);
        sb.append(File.separator);
        sb.append(processName);
        sb.append(File.separator);
        Date date = new Date(System.currentTimeMillis());
        if (prefix != null && !prefix.isEmpty()) {
          sb.append(prefix);
          sb.append("_");
        }
        sb.append(fileNameFormat.format(date));
        sb.append(".log");

        Log.d("LogWriter", sb.toString());
        return sb.toString();
      }

      private File getLogFile(String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
          parent.mkdirs();
        }
        // Missing directories are created first. Past 10485760 bytes, filePath switches to a new
        // timestamped name, so later messages go there as well.
        if (file.length() > 10485760) { //10M
          this.filePath = buildFilePath(prefix);
          file = new File(this.filePath);
        }
        return file;
      }

      @Override
      public void handleMessage(Message msg) {
        String message = (String) msg.obj;
        Log.d("LogWriter", message);
        File file = getLogFile(filePath);
        Writer fw = null;
        try {
          // The file is opened in append mode for every message and closed in finally; on an
          // IOException the trace is printed and that line is lost.
          fw = new FileWriter(file, true);
          fw.append(message);
          fw.flush();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            if (fw != null) {
              fw.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }

        }
      }
    }

  }
