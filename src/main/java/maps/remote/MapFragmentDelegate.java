/*
 * Binder interface for a remote map fragment: the host forwards its lifecycle and saved-state
 * calls, gets the view as an ObjectWrapper, and receives the map asynchronously through a
 * MapReadyCallback.
 */
package maps.remote;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import maps.wrapper.ObjectWrapper;

public interface MapFragmentDelegate extends IInterface {

    void getMapAsync(MapReadyCallback callback) throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    ObjectWrapper getView() throws RemoteException;

    void onPause() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onResume() throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;
}
