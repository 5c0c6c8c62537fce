// Stand-in for XPopup (com.lxj.xpopup, not on Maven Central): a full-height drawer at the side popupInfo names.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import app.ui.state.EdgeSide;

public class DrawerPopupView extends BasePopupView {
    public DrawerPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeWindow(Window window) {
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(popupInfo.popupPosition == EdgeSide.Left ? Gravity.START : Gravity.END);
    }
}
