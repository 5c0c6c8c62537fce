/*
 * Lazily creates the remote map view delegate for a MapView and keeps map requests made before it
 * exists. The base LifecycleCreator supplies a listener through onDelegateCreated, which triggers
 * creation; once the wrapper is handed over, queued callbacks are sent to it in order and the
 * queue is emptied.
 */
package maps.wrapper;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;

import java.util.ArrayList;
import java.util.List;

import app.dynamic.LifecycleCreator;
import app.dynamic.ObjectWrapper;
import app.dynamic.OnDelegateCreatedListener;
import app.maps.MapRuntimeException;
import maps.remote.MapsInitializer;

final class MapViewDelegateCreator extends LifecycleCreator<MapFragmentDelegate> {

    /**
     * Callbacks from getMapAsync made while no delegate exists; duplicates are kept.
     */
    private final List<MapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Context context;

    private final ViewGroup container;
    private final GoogleMapOptions options;
    protected OnDelegateCreatedListener<MapFragmentDelegate> onMapReadyListener;

    MapViewDelegateCreator(ViewGroup viewGroup, Context context, GoogleMapOptions googleMapOptions) {
        container = viewGroup;
        this.context = context;
        options = googleMapOptions;
    }

    @Override
    protected final void onDelegateCreated(OnDelegateCreatedListener<MapFragmentDelegate> onDelegateCreatedListener) {
        onMapReadyListener = onDelegateCreatedListener;
        createMapIfNeeded();
    }

    public final void createMapIfNeeded() {
        // Runs only once a listener is known and no delegate exists, so repeat calls do not create
        // a second delegate.
        if (onMapReadyListener != null && getDelegate() == null) {
            try {
                BaseMapView.initialize(context);
                maps.remote.MapFragmentDelegate mapFragmentDelegate = MapsInitializer.initialize(context, null).createMapViewDelegate(ObjectWrapper.wrap(context), options);
                // A null remote delegate leaves nothing created and keeps pending callbacks queued
                // for a later attempt.
                if (mapFragmentDelegate == null) {
                    return;
                }
                onMapReadyListener.onDelegateCreated(new MapFragmentDelegate(container, mapFragmentDelegate));
                // Deliver callbacks queued before the delegate existed
                for (MapReadyCallback callback : pendingCallbacks) {
                    getDelegate().getMapAsync(callback);
                }
                // Clearing after delivery stops the same callback being sent twice on a later
                // call.
                pendingCallbacks.clear();
            } catch (RemoteException e) {
                throw new MapRuntimeException(e);
            } catch (com.google.android.gms.common.a_2 e2) {
            }
        }
    }

    public final void getMapAsync(MapReadyCallback mapReadyCallback) {
        if (getDelegate() != null) {
            getDelegate().getMapAsync(mapReadyCallback);
        } else {
            pendingCallbacks.add(mapReadyCallback);
        }
    }

}
