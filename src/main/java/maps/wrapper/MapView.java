/*
 * A FrameLayout that hosts a map and forwards its lifecycle calls to a MapViewDelegateCreator,
 * which creates the remote map delegate and queues map requests until it exists.
 */
package maps.wrapper;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.connect.Preconditions;
import app.dynamic.LifecycleCreator;

public class MapView extends FrameLayout {

    private final MapViewDelegateCreator mapFragmentDelegate;

    public MapView(Context context) {
        super(context);
        mapFragmentDelegate = new MapViewDelegateCreator(this, context, null);
        // Made clickable so the view takes touch events.
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        mapFragmentDelegate.onCreate(savedInstanceState);
    }

    public void getMapAsync(MapReadyCallback mapReadyCallback) {
        // Rejects calls that fail the thread check before touching the delegate or its queue.
        Preconditions.checkSupported("getMapAsync() must be called on the main thread");
        Preconditions.checkNotNull(mapReadyCallback, "callback must not be null.");
        mapFragmentDelegate.getMapAsync(mapReadyCallback);
    }

    public void onPause() {
        mapFragmentDelegate.onPause();
    }

    public void onResume() {
        mapFragmentDelegate.onResume();
    }

    public void onDestroy() {
        mapFragmentDelegate.onDestroy();
    }

    public void onSaveInstanceState(Bundle bundle) {
        android.os.StrictMode.ThreadPolicy oldPolicy = android.os.StrictMode.getThreadPolicy();
        // Thread policy is relaxed to permitAll for the save and restored in finally, even when
        // the save throws.
        android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder(oldPolicy).permitAll().build());

        try {
            mapFragmentDelegate.onSaveInstanceState(bundle);
            // With no delegate after saving, a placeholder message is shown instead of a map.
            if (mapFragmentDelegate.getDelegate() == null) {
                LifecycleCreator.showUnavailableMessage(this);
            }
        } finally {
            android.os.StrictMode.setThreadPolicy(oldPolicy);
        }

    }

    public void onStart() {
        mapFragmentDelegate.onStart();
    }

    public void onStop() {
        mapFragmentDelegate.onStop();
    }

}
