// Stand-in for XPopup (com.lxj.xpopup, not on Maven Central): a titled list of rows in a sheet at the bottom of the screen.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/** A pick closes the sheet and hands the row's position and text to the listener. */
public class BottomListPopupView extends BasePopupView {
    private final int width;
    private final int height;
    private CharSequence title;
    private String[] data = new String[0];
    private int checkedPosition = -1;
    private OnSelectListener listener;

    public BottomListPopupView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    /** The icons are not drawn. */
    public BottomListPopupView setData(CharSequence title, String[] data, int[] icons) {
        this.title = title;
        this.data = data;
        return this;
    }

    /** The row shown as checked; -1 for none. */
    public BottomListPopupView setCheckedPosition(int position) {
        this.checkedPosition = position;
        return this;
    }

    public BottomListPopupView setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);
        if (!TextUtils.isEmpty(title)) {
            TextView head = new TextView(getContext());
            head.setText(title);
            head.setGravity(Gravity.CENTER);
            head.setPadding(0, 24, 0, 24);
            column.addView(head);
        }
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, data));
        if (checkedPosition >= 0) list.setItemChecked(checkedPosition, true);
        // Closes the sheet before the listener runs, whatever popupInfo.autoDismiss says; XPopup
        // calls the listener first and closes only when autoDismiss allows.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) listener.onSelect(position, data[position]);
        });
        column.addView(list);
        addView(column);
    }

    @Override
    protected void placeWindow(Window window) {
        window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }
}
