/*
 * Holds the settings for an options picker whose items can be flat, grouped one level, or nested
 * two levels. It also carries text styling, a selected index and an options listener. Calling
 * super with DEFAULT selects the options theme.
 */
package app.picker2;

import java.util.List;

public class PickerItems<T> extends PickerConfig {
    
    public List<T> items;
    
    public List<List<T>> groupedItems;
    
    public List<List<List<T>>> multiItems;
    
    public String label;
    
    public app.picker.listener.OptionsListener adapter;
    
    public String format;
    
    public int textSize;
    
    public int maxLength;
    
    public int gravity;
    
    public int offset;
    
    public int selectedIndex;
    
    public int lineSpacing;
    
    public String hint;
    
    public boolean isBold = false, isUnderlined = false, isItalic = false, isCyclic = false;
    
    public PickerItems() {
        // DEFAULT makes PickerConfig choose PickerStyle.OPTIONS as the theme.
        super(DEFAULT);
    }
}
