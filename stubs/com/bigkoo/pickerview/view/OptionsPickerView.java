// Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview, not on Maven Central): up to three linked option wheels in a bottom sheet.
package com.bigkoo.pickerview.view;

import java.util.List;

import com.contrarywind.view.WheelView;

import app.picker2.PickerItems;
import picker.PickerItem;

/**
 * The first wheel lists items; a second (third) wheel, when given, lists the entries grouped under
 * the first (second) wheel's choice. Submit hands the three positions to the config's listener.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final PickerItems<T> options;
    private WheelView first;
    private WheelView second;
    private WheelView third;

    public OptionsPickerView(PickerItems<T> options) {
        super(options);
        this.options = options;
    }

    @Override
    protected void fillWheels() {
        first = addWheel();
        first.setItems(texts(options.items), options.selectedIndex);
        first.setOnValueChangedListener((picker, oldVal, newVal) -> fillSecond(0));
        if (options.groupedItems != null) {
            second = addWheel();
            second.setOnValueChangedListener((picker, oldVal, newVal) -> fillThird(0));
        }
        if (options.multiItems != null) third = addWheel();
        fillSecond(0);
    }

    private void fillSecond(int index) {
        if (second == null) return;
        second.setItems(texts(at(options.groupedItems, first.getValue())), index);
        fillThird(0);
    }

    private void fillThird(int index) {
        if (third == null) return;
        third.setItems(texts(at(at(options.multiItems, first.getValue()), second.getValue())), index);
    }

    private static <E> E at(List<E> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    private static String[] texts(List<?> list) {
        if (list == null) return new String[0];
        String[] texts = new String[list.size()];
        for (int i = 0; i < texts.length; i++) {
            Object item = list.get(i);
            texts[i] = item instanceof PickerItem ? ((PickerItem) item).getPickerViewText() : String.valueOf(item);
        }
        return texts;
    }

    @Override
    protected void onSubmit() {
        if (options.adapter != null) {
            options.adapter.onOptionsSelect(first.getValue(),
                    second == null ? 0 : second.getValue(), third == null ? 0 : third.getValue());
        }
    }
}
