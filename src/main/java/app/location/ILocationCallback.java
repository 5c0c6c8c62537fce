/*
 * Callback interface for status results and flush completion, shared by proxy and stub.
 */
package app.location;

import android.os.IInterface;

public interface ILocationCallback extends IInterface {
    void onLocationResultReceived(StatusResult statusResult);
    void onFlushComplete();
}
