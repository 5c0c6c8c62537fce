/*
 * Holds two kinds of int constants. Literal values are copied by Java into each class that reads
 * them and change there only on recompiling, while aliases carry the app's generated R.color ids
 * under their own names.
 */
package app.ids;

public final class LayoutResourceIds {
    /**
     * Listed in no sorted order, so look these up by name.
     */
    public static final int id_7f06009b = 2131099803;
    public static final int id_7f060028 = 2131099688;
    public static final int id_7f0601e1 = 2131100129;
    public static final int id_7f06008c = 2131099788;
    public static final int id_7f0601e2 = 2131100130;
    public static final int id_7f060044 = 2131099716;
    public static final int id_7f06008d = 2131099789;
    public static final int id_7f0602b5 = 2131100341;
    public static final int id_7f06008e = 2131099790;

    // The names its callers read.
    public static final int block_selected = com.ixdenix.ags.R.color.block_selected;
    /**
     * Like block_selected above, every field from here on copies the R.color id of the same name.
     * Each alias therefore follows its resource when the app rebuilds, and renaming or deleting
     * that color stops this class from compiling.
     */
    public static final int colorAccent = com.ixdenix.ags.R.color.colorAccent;
    public static final int colorTextDark = com.ixdenix.ags.R.color.colorTextDark;
    public static final int colorTextGray = com.ixdenix.ags.R.color.colorTextGray;
    public static final int colorTextHighlight = com.ixdenix.ags.R.color.colorTextHighlight;
    public static final int color_error = com.ixdenix.ags.R.color.color_error;
    public static final int color_normal = com.ixdenix.ags.R.color.color_normal;
    public static final int highlight_color = com.ixdenix.ags.R.color.highlight_color;
    public static final int normalColor = com.ixdenix.ags.R.color.normalColor;
    public static final int qxValidColor = com.ixdenix.ags.R.color.qxValidColor;
    public static final int tabIndicatorColor = com.ixdenix.ags.R.color.tabIndicatorColor;
    public static final int tab_color = com.ixdenix.ags.R.color.tab_color;
    public static final int text_color = com.ixdenix.ags.R.color.text_color;
    public static final int text_normal = com.ixdenix.ags.R.color.text_normal;
    public static final int text_selected = com.ixdenix.ags.R.color.text_selected;
    public static final int value_text = com.ixdenix.ags.R.color.value_text;
}
