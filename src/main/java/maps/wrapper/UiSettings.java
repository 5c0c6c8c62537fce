package maps.wrapper;

import android.os.RemoteException;

import app.maps.MapRuntimeException;
import maps.remote.UiSettingsDelegate;

/**
 * Defines the UI settings for a {@link GoogleMap}.
 */
public final class UiSettings {

    /**
     * Wraps the remote settings object. Each setter makes one remote call and rethrows
     * RemoteException as the unchecked MapRuntimeException.
     */
    private final UiSettingsDelegate delegate;

    UiSettings(UiSettingsDelegate uiSettings) {
        delegate = uiSettings;
    }

    public void setZoomControlsEnabled(boolean z) {
        try {
            delegate.setZoomControlsEnabled(z);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Sets whether the My Location button should be displayed.
     */
    public void setMyLocationButtonEnabled(boolean z) {
        try {
            delegate.setMyLocationButtonEnabled(z);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }
}
