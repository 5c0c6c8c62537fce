package app.picker.listener;

import java.util.Date;

/**
 * Receives the date and time confirmed in a time picker.
 */
public interface TimeSelectListener {
    void onTimeSelect(Date date);
}
