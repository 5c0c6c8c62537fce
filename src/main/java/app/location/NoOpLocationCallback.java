/*
 * Declares no members of its own beyond the interface it implements.
 */
package app.location;

import com.google.android.gms.location.ne;

public final class NoOpLocationCallback implements ne {
}
