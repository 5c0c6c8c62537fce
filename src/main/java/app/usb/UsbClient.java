/*
 * Opens one USB remote controller when the base manager reports it attached: it claims the
 * device's first interface, finds that interface's bulk in and out endpoints, and hands the
 * resulting transport with the parser to an RcWrapperV1. The device and transport fields are set
 * together only after a successful claim, and both are cleared on disconnect or release. While a
 * transport is held, any further attached device is ignored. createAttribute reuses one
 * ConnAttribute and refreshes its counters on each call.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.selrevio.imagetransmission.contract.parser.CompactRCParser;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;

import app.connection.BaseConnectManager;
import app.connection.ConnAttribute;
import app.transport.RcWrapperV1;
import usb.transport.UsbTransport;

/**
 * Holds at most one remote controller attached as a USB device; its first interface's bulk
 * endpoints carry the V1 framing, parsed with wiredParser.
 */
public class UsbClient extends BaseConnectManager<UsbDevice> {
    private static final String TAG = "UsbClient";

    private UsbDevice device;
    private BulkTransport transport;
    private ConnAttribute connector;

    public UsbClient(Context context) {
        super(context);
    }

    @Override
    protected void initialize() {
        // The parser made here is the one each wrapper built in onDeviceAttached reads with.
        wiredParser = new CompactRCParser(context, 0);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public void disconnect(UsbDevice usbDevice) {
        super.disconnect(usbDevice);
        closeTransport();
        device = null;
    }

    @Override
    public void release() {
        super.release();
        closeTransport();
        device = null;
    }

    /**
     * A failed close is only logged, and transport is cleared either way, so the guard in
     * onDeviceAttached lets the next device open.
     */
    private void closeTransport() {
        if (transport != null) {
            try {
                transport.close();
            } catch (IOException e) {
                Logcat.e(TAG, "close failed", e);
            }
            transport = null;
        }
    }

    @Override
    protected ConnAttribute createAttribute() {
        // One attribute object is made on the first call and reused, so anyone holding it sees the
        // counters refreshed at each call.
        if (connector == null) {
            connector = new ConnAttribute(0);
            connector.setName("USB");
        }
        connector.setLossCount(getLossCount());
        connector.setByteCount(getByteCount());
        return connector;
    }

    @Override
    protected void onDeviceAttached(UsbDevice usbDevice) {
        // Only one controller is held. While a transport is open, a newly attached device is
        // logged and ignored, and the first keeps its place.
        if (transport != null) {
            Logcat.d(TAG, "usb device has been connected");
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        // A null connection means the device could not be opened; a device with no interfaces has
        // nothing to claim, so its connection is closed at once.
        if (connection == null || usbDevice.getInterfaceCount() == 0) {
            Logcat.e(TAG, "cannot open " + usbDevice);
            if (connection != null) connection.close();
            return;
        }
        BulkTransport bulk = new BulkTransport(usbDevice.getInterface(0));
        try {
            bulk.open(connection);
        } catch (IOException e) {
            Logcat.e(TAG, "cannot claim " + usbDevice, e);
            // The transport was never stored, so closeTransport could not reach it; the interface
            // and connection are given back here instead.
            connection.releaseInterface(usbDevice.getInterface(0));
            connection.close();
            return;
        }
        // These are assigned only after the claim succeeded, so a failed attach leaves all three
        // unset.
        device = usbDevice;
        transport = bulk;
        wrapper = new RcWrapperV1(wiredParser, bulk);
    }

    /**
     * Bulk in/out endpoints of one interface; the length argument of read and write is the
     * transfer timeout in milliseconds, as the wrappers pass it.
     */
    private static class BulkTransport implements UsbTransport {
        private final UsbInterface usbInterface;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        private UsbEndpoint out;

        BulkTransport(UsbInterface usbInterface) {
            this.usbInterface = usbInterface;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // Passing true forces the claim, taking the interface from a kernel driver if one
            // holds it.
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("interface not claimed");
            }
            this.connection = connection;
            // Endpoints of other types are skipped; with several bulk endpoints of one direction,
            // the last one found is kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            // The claim stays held and the connection stays stored here; the caller releases and
            // closes them.
            if (in == null || out == null) {
                throw new IOException("no bulk endpoints");
            }
        }

        @Override
        public void close() throws IOException {
            // A second call does nothing, since connection has been cleared.
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }

        /**
         * The endpoints are found in open, so these values are not used.
         */
        @Override
        public void configure(int usbInterface, int usbEndpointIn, int usbEndpointOut, int readTimeout) {
        }

        @Override
        public int write(byte[] data, int timeout) throws IOException {
            // bulkTransfer returns the bytes sent, or a negative value on failure or timeout; that
            // value is returned rather than thrown.
            if (connection == null) throw new IOException("closed");
            return connection.bulkTransfer(out, data, data.length, timeout);
        }

        @Override
        public int read(byte[] buffer, int timeout) throws IOException {
            if (connection == null) throw new IOException("closed");
            // At most the whole buffer is filled; the returned count tells how many bytes are
            // valid.
            return connection.bulkTransfer(in, buffer, buffer.length, timeout);
        }
    }
}
