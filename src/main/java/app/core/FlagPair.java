/*
 * Holds two boolean flags fixed at construction; isVisible reads back the visible one.
 */
package app.core;

final class FlagPair {
    private boolean enabled;
    private boolean visible;

    public FlagPair(boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
