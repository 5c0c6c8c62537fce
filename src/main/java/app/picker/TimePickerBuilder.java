/*
 * Collects a context, a time-selection listener, unit labels, a current date and a date range into
 * one DatePickerConfig, and build passes that config to a new TimePickerView; the setters return
 * the builder so calls can be chained.
 */
package app.picker;

import android.content.Context;

import app.picker.listener.TimeSelectListener;
import app.picker2.DatePickerConfig;

import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {

    private DatePickerConfig options;

    public TimePickerBuilder(Context context, TimeSelectListener listener) {
        options = new DatePickerConfig();
        options.context = context;
        options.adapter = listener;
    }

    /**
     * 开始构建选择控件
     */
    public TimePickerView build() {
        return new TimePickerView(options);
    }

    /**
     * Arguments come in the order hour, day, minute, second, year, month, not calendar order, so
     * callers must pass labels in exactly that sequence.
     */
    public TimePickerBuilder setLabels(String labelHour, String labelDay, String labelMinute,
                                       String labelSecond, String labelYear, String labelMonth) {
        options.labelHour = labelHour;
        options.labelDay = labelDay;
        options.labelMinute = labelMinute;
        options.labelSecond = labelSecond;
        options.labelYear = labelYear;
        options.labelMonth = labelMonth;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        options.currentDate = date;
        return this;
    }

    public TimePickerBuilder setRange(Calendar startDate, Calendar endDate) {
        options.startDate = startDate;
        options.endDate = endDate;
        return this;
    }
}
