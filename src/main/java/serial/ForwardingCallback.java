/*
 * Relays each text message received through the TextLogger callback to a serial connection as raw
 * bytes. It first logs the method, the text and a hex dump when LogConfig enables logging.
 */
package serial;

import android.util.Log;

import app.logging.LogConfig;
import app.yuv.HexUtils;

import app.callback.TextLogger;

public class ForwardingCallback extends TextLogger {

    private SerialConnection connection;

    public ForwardingCallback(SerialConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onMessage(String method, String text) {
        if (LogConfig.getInstance().getEnabled()) {
            Log.d(LogConfig.getInstance().getTag(), "method=> " + method + ";txt:" + text + ";hex: " + HexUtils.toHexString(text.getBytes()));
        }
        // With no connection, the message is only logged. getBytes uses the platform default
        // charset.
        if (connection != null) {
            this.connection.send(text.getBytes());
        }
    }
}
