package app.location;

/**
 * Implements f_2 without declaring any members of its own.
 */
public final class LocationProviderApi implements com.google.android.gms.location.f_2 {


}
