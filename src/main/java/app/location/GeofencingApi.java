/*
 * Empty implementation of the l_2 interface, with no members of its own.
 */
package app.location;

public final class GeofencingApi implements com.google.android.gms.location.l_2 {

}
