/*
 * Remote-control client built on WirelessConnection. Once streams are available, it builds a port,
 * a protocol parser and a wrapper around them, applies any listeners cached before connection,
 * sends a final request and schedules a status request one second later. Its listener setters
 * store the value and also pass it to a live parser. On disconnect the protocol listener is
 * cleared and the wrapper and parser are released.
 */
package app.rtsp;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import app.transport.RcWrapperV2;
import com.selrevio.imagetransmission.contract.parser.WirelessProtocolParser;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;
import protocol.Completable;
import protocol.RCProtocol;
import protocol.RCProtocolV2;
import util.ProtocolFeatures;
import usb.transport.WirelessPort;

import java.io.InputStream;
import java.io.OutputStream;

public class WirelessRcClient extends WirelessConnection {
    protected BaseRCWrapper rcWrapper;
    protected WirelessProtocolParser rcParser;
    private IRCProtocolListener protocolListener;
    private Completable decodeConfigCallback;
    private IOSDInfoListener osdListener;

    public WirelessRcClient(Context context, String host, int port) {
        super(context, host, port);
    }

    /**
     * Builds a new parser and wrapper for each connection, so listeners set before connecting are
     * applied from the cached fields here.
     */
    @Override
    protected void onConnected(InputStream is, OutputStream os) {
        WirelessPort streamHandler = new WirelessPort(is, os);
        streamHandler.setListener(this);
        rcParser = new WirelessProtocolParser(context);
        rcWrapper = new RcWrapperV2(rcParser, streamHandler);
        Log.d("WirelessRCConnection", "init: " + rcWrapper + ", mRcParser: " + rcParser);
        if (protocolListener != null) {
            rcParser.setRCProtocolListener(protocolListener);
        }
        if (decodeConfigCallback != null) {
            rcParser.setParseCallback(decodeConfigCallback);
        }
        if (osdListener != null) {
            rcParser.setOsdInfoListener(osdListener);
        }
        requestDecodeConfig();
        // Removing the code before sending keeps a single pending request; when it arrives,
        // onMessage turns it into one status request.
        handler.removeMessages(0x65);
        handler.sendEmptyMessageDelayed(0x65, 1000);
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        int what = msg.what;
        if (what == 0x65) {
            pollDecodeConfig();
        }
    }

    /**
     * Expects pollMessage to return an RCProtocolV2, which it uses to build the status request
     * placed in the wrapper's queue.
     */
    private void pollDecodeConfig() {
        if (rcWrapper != null) {
            RCProtocolV2 pollMessage = (RCProtocolV2) rcWrapper.pollMessage();
            rcWrapper.enqueue(RCProtocol.newStatusRequest(pollMessage));
        } else {
            Logcat.e("WirelessRCConnection", "requestDecodeConfig, mRCWrapper is null, device not connected!!!");
        }
    }

    protected void requestDecodeConfig() {
        if (rcWrapper != null) {
            RCProtocolV2 protocol = (RCProtocolV2) rcWrapper.pollMessage();
            rcWrapper.enqueue(RCProtocol.newFinalRequest(protocol));
        } else {
            Logcat.e("WirelessRCConnection", "requestDecodeConfig, mRCWrapper is null, device not connected!!!");
        }
    }

    /**
     * The wrapper and parser are released, but their references are kept until the next
     * onConnected replaces them.
     */
    @Override
    protected void onDisconnecting() {
        super.onDisconnecting();
        if (rcWrapper != null) {
            rcWrapper.release();
        }
        if (rcParser != null) {
            rcParser.release();
        }
    }

    /**
     * Kept for the parser each onConnected builds, and forwarded when a parser exists.
     */
    public void setRcProtocolListener(IRCProtocolListener listener) {
        this.protocolListener = listener;
        if (rcParser != null) {
            rcParser.setRCProtocolListener(listener);
        }
    }


    /**
     * When the feature is unsupported, a non-null callback completes immediately and is not
     * stored. When a parser exists, the callback goes to it and the cached copy is not updated, so
     * a later onConnected applies the earlier cached value.
     */
    public void setDecodeConfigCallback(Completable callback) {
        if (!ProtocolFeatures.isDecodeConfigSupported()) {
            if (callback != null) {
                callback.onFinished();
                return;
            }
        }
        if (rcParser != null) {
            rcParser.setParseCallback(callback);
        } else {
            this.decodeConfigCallback = callback;
        }
    }

    @Override
    public void disconnect() {
        // Clears the listener, and its cached copy, before teardown.
        setRcProtocolListener(null);
        super.disconnect();
    }

    public void setOsdInfoListener(IOSDInfoListener listener) {
        this.osdListener = listener;
        if (rcParser != null) {
            rcParser.setOsdInfoListener(listener);
        }
    }
}
