/*
 * Treats the local check as passing when the device flag read through the context equals 1, or
 * when forceEnabled is set.
 */
package sdk;

import android.content.Context;

public final class FlagLocalCheck extends LocalCheck {
    private Context context;
    private boolean forceEnabled;

    public FlagLocalCheck(Context context) {
        this.context = context;
        this.forceEnabled = false;
    }

    @Override
    protected final boolean acquireLocal() {
        return DeviceInfo.getFlag(this.context) == 1 || this.forceEnabled;
    }
}
