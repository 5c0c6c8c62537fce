/*
 * Holds two int constants that FilePickerBuilder uses as the starting values of pickerMode and
 * maxSelectCount.
 */
package app.filepicker;

public final class DimenResourceIds {
    public static final int id_7f120119 = 2131886361;
    public static final int id_7f12011a = 2131886362;
}
