/*
 * Wraps a Status in an exception object, choosing b_2 when status.try_() returns true and o_2
 * otherwise.
 */
package app.connect;

import com.google.android.gms.common.api.Status;

public class StatusExceptionFactory {
    public static com.google.android.gms.common.api.o_2 fromStatus(Status status) {
        if (status.try_()) {
            return new com.google.android.gms.common.api.b_2(status);
        }
        return new com.google.android.gms.common.api.o_2(status);
    }
}
