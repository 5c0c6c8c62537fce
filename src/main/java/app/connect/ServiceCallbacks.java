/*
 * Declares three replies a broker can send, each with a status code plus a binder, Bundle or
 * ConnectionInfo.
 */
package app.connect;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ServiceCallbacks extends IInterface {
    void onPostInit(final int statusCode, final IBinder binder, final ConnectionInfo info);

    void onStatus(final int statusCode, final Bundle bundle);

    void onServiceReady(final int statusCode, final IBinder binder, final Bundle bundle);
}
