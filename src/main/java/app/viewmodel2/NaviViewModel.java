/*
 * Holds a dirty flag and, when the view model is cleared, resets the route of DroneModel's active
 * drone session if one exists.
 */
package app.viewmodel2;

import androidx.lifecycle.ViewModel;

public final class NaviViewModel extends ViewModel {

    private boolean dirty;
    public boolean isDirty() {
        return dirty;
    }
    public void setDirty( boolean dirty ) {
        this.dirty = dirty;
    }
    @Override
    protected void onCleared() {
        super.onCleared();
        final DroneObject droneSession = DroneModel.INSTANCE.getActiveDroneSession();
        if( droneSession != null )
            droneSession.resetRoute();
    }
}
