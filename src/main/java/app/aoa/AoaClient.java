/*
 * Manages a USB accessory link for the wired receiver. When an accessory attaches and no link is
 * held, it opens an AoaConnection, wraps it with the wired parser in an RcWrapperV2, and at once
 * sends a final request built from the wrapper's polled message to ask for a decoder
 * configuration. initialize builds the parser and passes it whichever listeners are already set at
 * that moment. The connection and the stored accessory are dropped together on release, on
 * disconnect and when opening fails, which lets a later attach start over.
 */
package app.aoa;

import android.content.Context;
import android.hardware.usb.UsbAccessory;

import app.connection.BaseConnectManager;
import app.connection.ConnAttribute;
import app.transport.RcWrapperV2;

import com.selrevio.imagetransmission.contract.parser.StandardRCParser;
import com.selrevio.imagetransmission.log.Logcat;

import protocol.RCProtocol;
import protocol.RCProtocolV2;

public class AoaClient extends BaseConnectManager<UsbAccessory> {

    private static final String TAG = "AoaConnectionClient";

    private ConnAttribute connector;
    private AoaConnection connection;

    protected UsbAccessory accessory;

    public AoaClient(Context context) {
        super(context);
        Logcat.d(TAG, "AoaManager init....");
    }

    @Override
    protected void initialize() {
        wiredParser = new StandardRCParser(context, 1);

        if (rcProtocolListener != null) {
            wiredParser.setRCProtocolListener(rcProtocolListener);
        }
        if (decodeConfigListener != null) {
            wiredParser.setDecodeConfigListener(decodeConfigListener);
        }
        if (frameListener != null) {
            wiredParser.setFrameListener(frameListener);
        }
    }

    @Override
    public void release() {
        super.release();

        if (connection != null) {
            // stopConnect closes the accessory descriptor and its streams.
            connection.stopConnect();
            connection = null;
        }
        connector = null;
    }

    @Override
    public void disconnect(UsbAccessory device) {
        super.disconnect(device);
        if (connection != null) {
            connection.stopConnect();
            connection = null;
        }
        // A null device, or one equal to the stored accessory, clears it; any other device is only
        // logged, and the stored accessory is kept.
        if (device != null && device.equals(this.accessory) || device == null) {
            this.accessory = null;
        } else {
            Logcat.e(TAG, "detached device: " + device);
        }
    }

    @Override
    public void connect(UsbAccessory device) {
        super.connect(device);
    }

    @Override
    public UsbAccessory getDevice() {
        return accessory;
    }

    @Override
    protected ConnAttribute createAttribute() {
        // One ConnAttribute is created lazily and reused; its loss and byte counts are refreshed
        // from the base class on every call.
        if (connector == null) {
            connector = new ConnAttribute(1);
            connector.setName("AOA");
        }
        connector.setLossCount(getLossCount());
        connector.setByteCount(getByteCount());

        return connector;
    }

    /**
     * 请求解码器配置
     */
    protected void requestDecodeConfig() {
        if (wrapper != null) {
            // The polled message is cast to RCProtocolV2, so any other message type here throws
            // ClassCastException.
            RCProtocolV2 rcProtocol2 = (RCProtocolV2) wrapper.pollMessage();

            sendData(RCProtocol.newFinalRequest(rcProtocol2));
        } else {
            Logcat.e(TAG, "requestDecodeConfig, mWrapper is null, device not connected!!!");
        }
    }

    @Override
    protected void onDeviceAttached(UsbAccessory accessory) {
        // Calls made while connected are ignored until release or disconnect nulls connection.
        if (connection == null) {
            this.accessory = accessory;
            connection = new AoaConnection(usbManager, accessory);
            connection.startConnect();
            if (!connection.isOpen()) {
                // openAccessory gave no descriptor: nothing is kept, so the next attach tries again.
                Logcat.e(TAG, "cannot open " + accessory);
                connection = null;
                this.accessory = null;
                return;
            }

            Logcat.d(TAG, "connectDevice, device: " + accessory + ", mConnection: " + connection);
            // The wrapper is built only after the open check passes, so the parser is bound to a
            // link with working streams, and the decoder request goes through it right away.
            wrapper = new RcWrapperV2(wiredParser, connection);
            requestDecodeConfig();
        } else {
            Logcat.d(TAG, "Aoa has been connected");
        }
    }
}
