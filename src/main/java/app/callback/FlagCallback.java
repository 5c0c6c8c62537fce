/*
 * Callback interface reporting two boolean flags together each time onFlagsChanged is invoked.
 */
package app.callback;

public interface FlagCallback {
    void onFlagsChanged(boolean flag1, boolean flag2);
}
