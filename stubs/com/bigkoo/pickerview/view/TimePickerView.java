// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview, not on Maven Central): date and time wheels in a bottom sheet.
package com.bigkoo.pickerview.view;

import java.util.Calendar;

import com.contrarywind.view.WheelView;

import app.picker2.DatePickerConfig;

/**
 * One wheel for each field that typeFlags turns on (year, month, day, hour, minute, second). Each
 * wheel spans only the values that keep the date within startDate..endDate; submit hands the
 * chosen date to the config's listener.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final DatePickerConfig options;
    private final WheelView[] fieldWheels = new WheelView[FIELDS.length];
    private final Calendar selected = Calendar.getInstance();
    private Calendar start;
    private Calendar end;

    public TimePickerView(DatePickerConfig options) {
        super(options);
        this.options = options;
    }

    @Override
    protected void fillWheels() {
        String[] labels = {options.labelYear, options.labelMonth, options.labelDay,
                options.labelHour, options.labelMinute, options.labelSecond};
        start = options.startDate;
        end = options.endDate;
        if (start == null) {
            start = Calendar.getInstance();
            start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        }
        if (end == null) {
            end = Calendar.getInstance();
            end.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        if (options.currentDate != null) selected.setTimeInMillis(options.currentDate.getTimeInMillis());
        for (int i = 0; i < FIELDS.length; i++) {
            if (!options.typeFlags[i]) continue;
            final int index = i;
            final String label = labels[i] == null ? "" : labels[i];
            WheelView wheel = addWheel();
            wheel.setFormatter(value -> (FIELDS[index] == Calendar.MONTH ? value + 1 : value) + label);
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> setField(index, newVal));
            fieldWheels[i] = wheel;
        }
        refresh();
    }

    private void setField(int index, int value) {
        int field = FIELDS[index];
        if (field == Calendar.YEAR || field == Calendar.MONTH) {
            // Keeps the day within the new month (31 March to February gives the month's last day).
            int day = selected.get(Calendar.DAY_OF_MONTH);
            selected.set(Calendar.DAY_OF_MONTH, 1);
            selected.set(field, value);
            selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            selected.set(field, value);
        }
        refresh();
    }

    private void refresh() {
        if (selected.before(start)) selected.setTimeInMillis(start.getTimeInMillis());
        if (selected.after(end)) selected.setTimeInMillis(end.getTimeInMillis());
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            int min = atStart ? start.get(field) : selected.getActualMinimum(field);
            int max = atEnd ? end.get(field) : selected.getActualMaximum(field);
            if (fieldWheels[i] != null) fieldWheels[i].setRange(min, max, selected.get(field));
            atStart &= selected.get(field) == start.get(field);
            atEnd &= selected.get(field) == end.get(field);
        }
    }

    @Override
    protected void onSubmit() {
        if (options.adapter != null) options.adapter.onTimeSelect(selected.getTime());
    }
}
