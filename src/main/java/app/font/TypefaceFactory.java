package app.font;

import android.graphics.Typeface;

/**
 * Factory for creating a typeface.
 */
public interface TypefaceFactory {
    /**
     * Both arguments are passed through as given; their meaning and ranges are left to
     * implementations.
     */
    Typeface createTypeface(boolean bold, int style2);
}
