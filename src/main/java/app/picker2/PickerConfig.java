/*
 * Groups the public settings shared by both picker configurations: texts, colours, divider style,
 * typeface, cyclic scrolling and the theme. Subclasses fill in their own fields and pass DEFAULT
 * or TIME to the constructor, which is the only place themeId is set by this code.
 */
package app.picker2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.contrarywind.view.WheelView;

import style.PickerStyle;

public class PickerConfig {
    /**
     * These two constants are the only values the subclasses pass to the constructor.
     */
    static final int DEFAULT = 1;
    static final int TIME = 2;
    
    public Context context;
    
    public String title;
    
    public int titleGravity = 17;
    
    public String submitText;
    
    public String cancelText;
    
    public int submitColor = -0xfa8201;
    
    public int confirmColor = -0xfa8201;
    
    public View.OnClickListener confirmListener;
    
    public int backgroundColor = -0x1000000;
    
    public int centerTextColor = -0x1;
    
    public int dividerColor = -0xa0a0b;
    
    public int textGravity = 17;
    
    public int itemsVisibleCount = 18;
    
    public int lineSpacingMultiplier = 18;
    
    public int outTextColor = -0x575758;
    
    public int titleColor = -0xd5d5d6;
    
    public int separatorColor = -0x2a2a2b;
    
    public int centerTextColorHint = -0x1;
    
    public float lineSpacingScale = 1.6f;
    
    public boolean cyclic = true;
    
    public boolean centerLabel = false;
    
    public Typeface typeface = Typeface.MONOSPACE;
    
    public WheelView.DividerType dividerType = WheelView.DividerType.FILL;
    
    public int itemTextSize = 9;
    
    public int themeId;
    
    public boolean isTranslucent = false;
    
    public PickerConfig(int value) {
        // Only DEFAULT selects PickerStyle.OPTIONS. Any other value, including TIME, selects
        // PickerStyle.TIME.
        themeId = value == DEFAULT ? PickerStyle.OPTIONS : PickerStyle.TIME;
    }
}
