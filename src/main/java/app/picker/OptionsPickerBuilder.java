/*
 * Gathers a context, a selection listener, up to three nested levels of option lists and a
 * selected index into one PickerItems object, which build hands to a new OptionsPickerView.
 */
package app.picker;

import android.content.Context;

import app.picker.listener.OptionsListener;
import app.picker2.PickerItems;

import com.bigkoo.pickerview.view.OptionsPickerView;

import java.util.List;

public class OptionsPickerBuilder<T> {

    private PickerItems<T> builder;

    public OptionsPickerBuilder(Context context, OptionsListener listener) {
        builder = new PickerItems<>();
        builder.context = context;
        builder.adapter = listener;
    }

    public OptionsPickerView<T> build() {
        return new OptionsPickerView<>(builder);
    }

    public void setPickerData(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        builder.items = options1Items;
        builder.groupedItems = options2Items;
        builder.multiItems = options3Items;
    }

    public void setOptions(List<T> options1Items) {
        // A single flat list: the second and third levels are set to null.
        setPickerData(options1Items, null, null);
    }

    public OptionsPickerBuilder setSelectedIndex(int index) {
        // Stored as given, with no check against the list size.
        builder.selectedIndex = index;
        return this;
    }
}
