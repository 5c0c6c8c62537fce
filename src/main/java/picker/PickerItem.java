/*
 * Supplies the text a picker displays for one item.
 */
package picker;

public interface PickerItem {

    public String getPickerViewText();
}
