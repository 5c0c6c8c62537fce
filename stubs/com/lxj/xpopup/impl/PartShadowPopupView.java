// Stand-in for XPopup (com.lxj.xpopup, not on Maven Central): a full-width panel dropped down below popupInfo.atView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lxj.xpopup.core.BasePopupView;

public class PartShadowPopupView extends BasePopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeWindow(Window window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dropBelow(window, popupInfo.atView);
    }

    /** Puts the window's top-left corner at the anchor's bottom-left corner (top of the screen without one). */
    static void dropBelow(Window window, View anchor) {
        window.setGravity(Gravity.TOP | Gravity.START);
        if (anchor == null) return;
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = at[0];
        lp.y = at[1] + anchor.getHeight();
        window.setAttributes(lp);
    }
}
