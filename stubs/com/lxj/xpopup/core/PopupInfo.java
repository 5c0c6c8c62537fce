// Stand-in for XPopup (com.lxj.xpopup, not on Maven Central): the settings one popup is shown with.
package com.lxj.xpopup.core;

import android.view.View;

import app.ui.state.EdgeSide;

public class PopupInfo {
    /** Null or true: a touch outside or the back key closes the popup. */
    public Boolean autoDismiss;
    /** The side a drawer opens from (Right when null). */
    public EdgeSide popupPosition;
    /** The view an attached popup drops down from. */
    public View atView;
    /** Kept for the builder; the dialog host has no use for them. */
    public boolean nativeMode;
    public boolean publicMode;
    /** Null or true: the window opens and closes with the platform's dialog animation. */
    public Boolean animated;
    /** Null or true: the screen behind is dimmed. */
    public Boolean hasShadowBg;
    /** Highest height of the content in pixels; 0 for no bound. */
    public int maxHeight;
}
