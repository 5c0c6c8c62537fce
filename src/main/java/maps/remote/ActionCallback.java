/*
 * Binder interface with a single no-argument callback, onAction.
 */
package maps.remote;

import android.os.IInterface;

public interface ActionCallback extends IInterface {
    void onAction();
}
