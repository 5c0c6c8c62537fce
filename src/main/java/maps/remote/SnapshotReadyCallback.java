/*
 * Binder callback that offers a snapshot either as a Bitmap or as an opaque ObjectWrapper.
 */
package maps.remote;

import android.graphics.Bitmap;
import android.os.IInterface;

import maps.wrapper.ObjectWrapper;

public interface SnapshotReadyCallback extends IInterface {
    void onSnapshotReady(Bitmap snapshot);

    void onSnapshotReadyObject(ObjectWrapper object);
}
