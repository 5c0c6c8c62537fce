package theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attrs.AttrResolver;
import colors.ColorMath;

public class ThemeColors {
    // Lays the overlay color, with its alpha scaled by ratio, over the base color
    public static int blendColorAttr(int baseColor, int overlay, float ratio) {
        int overlayAlpha = Color.alpha(overlay);
        int mixed = ColorMath.withAlpha(overlay, Math.round(overlayAlpha * ratio));
        return applyAlpha(baseColor, mixed);
    }

    // Returns the resolved attribute data, or fallback when the attribute is not set
    public static int resolveAttr(Context context, int attrRes, int fallback) {
        TypedValue value = AttrResolver.resolve(context, attrRes);
        return value != null ? value.data : fallback;
    }

    // Resolves two theme attributes of the view and blends them using ratio
    public static int blendViewColors(View view, int attrRes, int overlayAttr, float ratio) {
        int baseColor = resolveViewTheme(view, attrRes);
        int overlayColor = resolveViewTheme(view, overlayAttr);

        return blendColorAttr(baseColor, overlayColor, ratio);
    }

    public static int resolveViewTheme(View view, int attrRes) {
        return AttrResolver.resolveRequired(view, attrRes);
    }

    public static int resolveAttrByName(Context context, int styleRes, String styleName) {
        return AttrResolver.resolveRequiredNamed(context, styleRes, styleName);
    }

    public static int resolveViewAttrOrDefault(View v, int attrRes, int fallback) {
        return resolveAttr(v.getContext(), attrRes, fallback);
    }

    // Composites the overlay color over baseColor
    public static int applyAlpha(int baseColor, int overlay) {
        return ColorMath.composite(overlay, baseColor);
    }
}
