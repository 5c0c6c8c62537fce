// Stand-in for LTabView (liang.lollipop.ltabview, not on Maven Central): one tab, an icon that shows its text while selected.
package liang.lollipop.ltabview.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandItem extends LinearLayout {
    private final ImageView icon;
    private final TextView text;
    private int selectedIconColor;
    private int unselectedIconColor;
    private int expandColor;

    public ExpandItem(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        addView(icon);
        addView(text);
        setChecked(false);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setSelectedIconColor(int color) {
        selectedIconColor = color;
    }

    public void setUnselectedIconColor(int color) {
        unselectedIconColor = color;
        setChecked(isSelected());
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
    }

    public void setExpandColor(int color) {
        expandColor = color;
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
        icon.setImageTintList(ColorStateList.valueOf(checked ? selectedIconColor : unselectedIconColor));
        text.setVisibility(checked ? View.VISIBLE : View.GONE);
        setBackgroundColor(checked ? expandColor : 0);
    }
}
