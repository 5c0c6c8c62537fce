// Stand-in for XPopup (com.lxj.xpopup, not on Maven Central): a list of rows dropped down below popupInfo.atView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/** A pick closes the list and hands the row's position and text to the listener. */
public class AttachListPopupView extends BasePopupView {
    private final int width;
    private final int height;
    private String[] data = new String[0];
    private int gravity;
    private OnSelectListener listener;

    public AttachListPopupView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    /** The icons are not drawn. */
    public AttachListPopupView setData(String[] data, int[] icons) {
        this.data = data;
        return this;
    }

    public AttachListPopupView gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public AttachListPopupView setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        ListView list = new ListView(getContext());
        list.setBackgroundColor(0xFFFFFFFF);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, data) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setGravity(gravity | android.view.Gravity.CENTER_VERTICAL);
                return v;
            }
        });
        // Closes the list before the listener runs, whatever popupInfo.autoDismiss says; XPopup's
        // list popups call the listener first and close only when autoDismiss allows.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) listener.onSelect(position, data[position]);
        });
        addView(list);
    }

    @Override
    protected void placeWindow(Window window) {
        window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        // Always drops the list below popupInfo.atView; XPopup's attach popups open above the
        // anchor when there is too little room below it.
        PartShadowPopupView.dropBelow(window, popupInfo.atView);
    }
}
