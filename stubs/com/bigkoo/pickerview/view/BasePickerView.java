// Stand-in for Android-PickerView (com.bigkoo.pickerview, not on Maven Central): a bottom sheet with cancel, title, submit and a row of wheels.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.lxj.xpopup.core.BottomPopupView;

import app.picker2.PickerConfig;

/** Submit runs onSubmit() and closes the sheet; cancel only closes it. */
public abstract class BasePickerView extends BottomPopupView {
    protected final PickerConfig config;
    protected LinearLayout wheels;

    protected BasePickerView(PickerConfig config) {
        super(config.context);
        this.config = config;
    }

    protected abstract void onSubmit();

    /** Adds the wheels to the row and selects the initial values. */
    protected abstract void fillWheels();

    protected WheelView addWheel() {
        WheelView wheel = new WheelView(getContext());
        wheel.setWrapSelectorWheel(config.cyclic);
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    @Override
    protected void onCreate() {
        Context context = getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText(config.cancelText != null ? config.cancelText : context.getString(android.R.string.cancel));
        // Cancel only dismisses the sheet in this stub, whereas the Android-PickerView pickers
        // also call a cancel click listener, when one is set, before dismissing.
        cancel.setOnClickListener(v -> dismiss());
        TextView title = new TextView(context);
        title.setGravity(config.titleGravity);
        if (config.title != null) title.setText(config.title);
        Button submit = new Button(context);
        submit.setText(config.submitText != null ? config.submitText : context.getString(android.R.string.ok));
        submit.setOnClickListener(v -> {
            onSubmit();
            if (config.confirmListener != null) config.confirmListener.onClick(v);
            dismiss();
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);
        column.addView(bar);

        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        column.addView(wheels);
        fillWheels();
        addView(column);
    }
}
