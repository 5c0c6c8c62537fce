/*
 * Appends timestamped lines to one log file by writing into 32 KB memory-mapped windows kept in
 * static fields. write does nothing until open has set the channel, and open returns early once a
 * channel exists. When a window fills, write maps the next 32 KB of the file. open calls
 * logDeviceInfo in its finally block, so it runs even when the file is already open or opening
 * fails.
 */
package app.data;

import app.log.VendorAspect;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Locale;

public class LogFile {
    private static MappedByteBuffer buffer;
    private static FileChannel channel;
    /**
     * Offset of the next byte within the current window; mapBase is the file offset where that
     * window starts.
     */
    private static int bufferPos;
    private static int mapBase;

    public static void open(File logDir, String filePrefix) {
        try {
            if (channel != null) {
                return;
            }
            try {
                Calendar cd = Calendar.getInstance();
                // Names the file prefix-YYYYMMDD-HHMMSS.log from local time; Calendar months start
                // at 0, hence the + 1.
                String tm = String.format(Locale.US, "%s-%d%02d%02d-%02d%02d%02d.log", filePrefix,
                        cd.get(Calendar.YEAR),
                        cd.get(Calendar.MONTH) + 1,
                        cd.get(Calendar.DAY_OF_MONTH),
                        cd.get(Calendar.HOUR_OF_DAY),
                        cd.get(Calendar.MINUTE),
                        cd.get(Calendar.SECOND));
                File exFile = new File(logDir, tm);
                channel = new RandomAccessFile(exFile, "rw").getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 32 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            VendorAspect.getInstance().logDeviceInfo();
        }
    }

    public static void write(String text) {
        if (channel == null) return;

        // String literals are interned, so this lock is shared with any other code that
        // synchronizes on an empty literal.
        synchronized ("") {
            Calendar cd = Calendar.getInstance();
            String tm = String.format(Locale.US, "[%02d%02d %02d:%02d:%02d.%03d] %s\n",
                    cd.get(Calendar.MONTH) + 1, cd.get(Calendar.DAY_OF_MONTH),
                    cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE),
                    cd.get(Calendar.SECOND), cd.get(Calendar.MILLISECOND), text);

            byte[] array = tm.getBytes();
            int len = array.length;
            int pos = 0;
            while (len > 0) {
                // Splits text at the window end: with bufferPos 32760 and 20 bytes, 8 fill this
                // window, the next window is mapped, and the remaining 12 go there.
                if (bufferPos + len > 32 * 1024) {
                    int l = 32 * 1024 - bufferPos;
                    buffer.put(array, pos, l);
                    bufferPos += l;
                    len -= l;
                    pos += l;
                } else {
                    int l = len;
                    buffer.put(array, pos, l);
                    bufferPos += l;
                    len -= l;
                    pos += l;
                }
                // Current 32 KB window is full: map the next one
                if (bufferPos >= 32 * 1024) {
                    try {
                        buffer = channel.map(FileChannel.MapMode.READ_WRITE, mapBase + 32 * 1024, 32 * 1024);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the next window cannot be mapped, the rest of this text is dropped.
                        return;
                    }
                    mapBase += 32 * 1024;
                    bufferPos = 0;
                }
            }
        }
    }
}
