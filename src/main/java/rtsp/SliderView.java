/*
 * Inflates a layout supplied by the subclass into this frame. It wraps the layout's two buttons,
 * seek bar and value text in a SeekBarSlider, then forwards value, range and listener calls to
 * that controller. Subclasses pass the layout and view ids through the constructor, and the
 * controller exists once construction finishes.
 */
package rtsp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class SliderView extends FrameLayout {

    private SeekBarSlider controller;

    public SliderView(Context context, AttributeSet attrs, int layout, int minPlusBtnId, int maxPlusBtnId, int seekBarId, int valueTextViewId) {
        super(context, attrs);
        initViews(context, layout, minPlusBtnId, maxPlusBtnId, seekBarId, valueTextViewId);
    }

    private void initViews(Context context, int layout, int minPlusBtnId, int maxPlusBtnId, int seekBarId, int valueTextViewId) {
        LayoutInflater.from(context).inflate(layout, this);
        // The max button is passed before the min button here. The casts throw if an id refers to
        // another view type, and an id absent from the layout gives null.
        controller = new SeekBarSlider(findViewById(maxPlusBtnId), findViewById(minPlusBtnId), (SeekBar) findViewById(seekBarId), (TextView) findViewById(valueTextViewId));
    }

    public float getValue() {
        return controller.getValue();
    }

    public void setRange(float min, float max, float delta, int decimals) {
        controller.setRange(min, max, delta, decimals);
    }

    public void setValue(float value) {
        controller.setValue(value);
    }

    public void setValueChangeListener(SeekBarSlider.ValueListener listener) {
        controller.setValueListener(listener);
    }
}
