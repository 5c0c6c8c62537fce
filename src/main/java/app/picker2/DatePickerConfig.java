/*
 * Holds the settings for a date and time picker as public fields. It adds date bounds, year and
 * day ranges, labels and a selection listener to the shared PickerConfig. Calling super with TIME
 * selects the time theme in PickerConfig's constructor.
 */
package app.picker2;

import java.util.Calendar;

public class DatePickerConfig extends PickerConfig {
    
    public Calendar currentDate;
    
    public Calendar startDate;
    
    public Calendar endDate;
    
    public int yearRange;
    
    public int startYear;
    
    public int endYear;
    
    public int startMonth;
    
    public int endMonth;
    
    public int startDay;
    
    public int endDay;
    
    public int pickerType;
    
    /**
     * Six flags, with the first three set by default.
     */
    public boolean[] typeFlags = {true, true, true, false, false, false};
    
    public String labelYear, labelMonth, labelDay, labelHour, labelMinute, labelSecond;
    
    public boolean isCenterLabel = false;
    
    public boolean visibleItemCount = false;
    
    public app.picker.listener.TimeSelectListener adapter;
    
    public DatePickerConfig() {
        // Passing TIME makes PickerConfig choose PickerStyle.TIME as the theme.
        super(TIME);
    }
}
