/*
 * Declares one call that hands a ServiceRequest to a broker, answered through ServiceCallbacks.
 */
package app.connect;

import android.os.IInterface;

public interface ServiceBroker extends IInterface {
    void getService(final ServiceCallbacks callbacks, final ServiceRequest request);
}
