/*
 * Adds nothing to its base. Values of this type fill FusedLocationManager's intentCallbacks map.
 */
package app.location;

import com.google.android.gms.location.a0_2;

final class LocationListenerHolder extends a0_2 {
}
