/*
 * Declares no members; everything comes from the interface it implements.
 */
package app.location;

import com.google.android.gms.location.a_2;

public final class NoOpLocationApi implements a_2 {
}
