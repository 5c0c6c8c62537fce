package ui.wheel;

/**
 * A single-method callback that receives an int value from its caller.
 */
public interface OnValueChangedListener {
    void onValueChanged(int value);
}
