package app.usb.monitor;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The USB devices a monitor reports, read from an xml resource of &lt;usb-device&gt; entries with
 * optional vendor-id, product-id, class, subclass and protocol attributes. A missing attribute
 * matches any value, so an entry with none takes every device.
 */
public class DeviceFilter {

    private final List<int[]> entries = new ArrayList<>();

    private DeviceFilter() {
    }

    public static DeviceFilter create(Context context, int xmlId) {
        DeviceFilter filter = new DeviceFilter();
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filter.entries.add(new int[]{
                            attribute(parser, "vendor-id"), attribute(parser, "product-id"),
                            attribute(parser, "class"), attribute(parser, "subclass"), attribute(parser, "protocol")});
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad device filter resource", e);
        }
        return filter;
    }

    /** -1 when absent; values may be decimal or 0x hex. */
    private static int attribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public boolean matches(UsbDevice device) {
        int[] values = {device.getVendorId(), device.getProductId(),
                device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol()};
        for (int[] entry : entries) {
            boolean match = true;
            for (int i = 0; i < entry.length; i++) {
                match &= entry[i] == -1 || entry[i] == values[i];
            }
            if (match) return true;
        }
        return false;
    }
}
