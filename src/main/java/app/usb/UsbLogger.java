/*
 * Forwards each text log message to the serial controller. The text is turned into bytes with the
 * platform default charset, optionally logged with a hex dump, and queued under control byte 0xA5.
 * With no controller, the bytes are dropped.
 */
package app.usb;

import android.util.Log;

import app.logging.LogConfig;
import app.yuv.HexUtils;
import app.callback.TextLogger;

public class UsbLogger extends TextLogger {

    private UsbSerialController controller;

    public UsbLogger(UsbSerialController controller) {
        this.controller = controller;
    }

    @Override
    public void onMessage(String method, String msg) {
        if (LogConfig.getInstance().getEnabled()) {
            Log.d(LogConfig.getInstance().getTag(), "method=> " + method + "; txt:" + msg + ";hex: " + HexUtils.toHex(msg.getBytes()));
        }
        enqueue(msg.getBytes());
    }

    public void enqueue(byte[] msg) {
        if (controller != null) {
            controller.enqueueData((byte) 0xA5, msg);
        }
    }
}
