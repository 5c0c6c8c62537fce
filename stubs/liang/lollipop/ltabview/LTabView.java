// Stand-in for LTabView (liang.lollipop.ltabview, not on Maven Central): a row of icon tabs, one selected at a time.
package liang.lollipop.ltabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import liang.lollipop.ltabview.item.ExpandItem;

/** Tapping a tab selects it and tells the listener its position. */
public class LTabView extends LinearLayout {
    public interface OnSelectedListener {
        void onSelected(int position);
    }

    public enum Style {
        Center
    }

    private OnSelectedListener listener;
    private int selected = -1;

    public LTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public void setStyle(Style style) {
        setGravity(Gravity.CENTER);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(v -> {
            int position = indexOfChild(v);
            select(position);
            if (listener != null) listener.onSelected(position);
        });
        if (selected < 0) select(0);
    }

    /** Marks the tab at position as selected; the listener is not called. */
    public void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ExpandItem) ((ExpandItem) child).setChecked(i == position);
            else child.setSelected(i == position);
        }
    }
}
