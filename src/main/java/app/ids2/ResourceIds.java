/*
 * Holds small groups of int codes and fixed int arrays of ids. It also holds references to the
 * generated styleable arrays and index constants for two custom views. Every member is a static
 * final field. The same id can sit in several arrays at different positions, so a position only
 * means something together with the array it came from.
 */
package app.ids2;

public final class ResourceIds {

    /**
     * LAYOUT_START is 0, the value an int field holds before it is assigned, so an unset field
     * reads as the start position.
     */
    public static final int LAYOUT_START = 0;

    public static final int LAYOUT_END = 1;

    /**
     * The three gravity codes run from 0 to 2 in left, center, right order. As with LAYOUT_START,
     * zero doubles as the default.
     */
    public static final int GRAVITY_LEFT = 0;

    public static final int GRAVITY_CENTER = 1;

    public static final int GRAVITY_RIGHT = 2;

    /**
     * DIRECTION_NONE is 0, so a direction field that was never set compares equal to it rather
     * than to ROW or COLUMN.
     */
    public static final int DIRECTION_NONE = 0;

    public static final int DIRECTION_ROW = 1;

    public static final int DIRECTION_COLUMN = 2;

    /**
     * The ITEM_ codes span 0 to 7 and reuse values. 0 is shared by FINALLY, RETURN, STRICTFP and
     * WHILE; 1 by PACKAGE, STATIC and VOLATILE; 2 by INTERFACE, PRIVATE and SWITCH; 3 by ABSTRACT,
     * PROTECTED and THROWS; 4 by DEFAULT and TRANSIENT. A stored int alone cannot tell these
     * apart, and a switch cannot list two of them as separate cases.
     */
    public static final int ITEM_ABSTRACT = 3;

    public static final int ITEM_DEFAULT = 4;

    public static final int ITEM_FINALLY = 0;

    /**
     * FLAG_NONE and FLAG_SET are 0 and 1, so they act like false and true stored as an int.
     * FLAG_NONE also equals every other zero-valued code in this class.
     */
    public static final int FLAG_NONE = 0;

    public static final int FLAG_SET = 1;

    public static final int ITEM_IMPLEMENTS = 5;

    public static final int ITEM_INSTANCEOF = 6;

    public static final int ITEM_INTERFACE = 2;

    public static final int ITEM_PACKAGE = 1;

    public static final int ITEM_PRIVATE = 2;

    public static final int ITEM_PROTECTED = 3;

    public static final int ITEM_RETURN = 0;

    public static final int ITEM_STATIC = 1;

    public static final int ITEM_STRICTFP = 0;

    public static final int ITEM_SWITCH = 2;

    public static final int ITEM_SYNCHRONIZED = 7;

    public static final int ITEM_THROWS = 3;

    public static final int ITEM_TRANSIENT = 4;

    public static final int ITEM_VOLATILE = 1;

    public static final int ITEM_WHILE = 0;

    /**
     * A styled-attribute lookup returns its results by position in the array, not by id. Inserting
     * or reordering entries here therefore shifts the index of every later entry for code that
     * reads by index. ATTRS_COMMON has 29 entries, so its valid indexes are 0 to 28.
     */
    public static final int[] ATTRS_COMMON = new int[]{2130968647, 2130968654, 2130968655, 2130968847, 2130968848,
            2130968849, 2130968850, 2130968851, 2130968852, 2130968890, 2130968906, 2130968907, 2130968941, 2130969046,
            2130969053, 2130969061, 2130969062, 2130969066, 2130969080, 2130969105, 2130969239, 2130969509, 2130969557,
            2130969567, 2130969568, 2130969728, 2130969732, 2130969850, 2130969863};

    /**
     * Single-entry arrays such as this one and ATTRS_HINT have index 0 as their only valid
     * position.
     */
    public static final int[] ATTRS_CONTENT = new int[]{16842931};

    public static final int[] ATTRS_HINT = new int[]{16843071};

    /**
     * This array has zero length, so a lookup with it yields no positions at all. Having no
     * elements, it also cannot be altered through this shared reference.
     */
    public static final int[] ATTRS_EMPTY = new int[0];

    /**
     * This array repeats five ids from ATTRS_COMMON. 2130968647 sits at index 0 in both arrays,
     * but 2130969863 is index 5 here and index 28 there.
     */
    public static final int[] ATTRS_SHORT = new int[]{2130968647, 2130968654, 2130968785, 2130969046, 2130969732,
            2130969863};

    public static final int[] ATTRS_LIST = new int[]{2130968962, 2130969086};

    public static final int[] ATTRS_BUTTON = new int[]{16842994, 2130968712, 2130968713, 2130969227, 2130969228,
            2130969445, 2130969620, 2130969622};

    /**
     * ATTRS_PARAMS and ATTRS_ORDER hold the same six values but are separate array objects.
     * Between them, == is false while Arrays.equals is true.
     */
    public static final int[] ATTRS_PARAMS = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * 16843161 is at index 1 here but at index 0 in ATTRS_FOCUS and ATTRS_TAG, so an index must
     * always be paired with its own array.
     */
    public static final int[] ATTRS_PARENT = new int[]{16842960, 16843161};

    public static final int[] ATTRS_FOCUS = new int[]{16843161, 16843849, 16843850, 16843851};

    public static final int[] ATTRS_ITEM = new int[]{16843033, 2130969637, 2130969848, 2130969849};

    public static final int[] ATTRS_PAGE = new int[]{16843074, 2130969843, 2130969844, 2130969845};

    public static final int[] ATTRS_STYLE = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};

    public static final int[] ATTRS_LAYOUT = new int[]{16842804, 2130968641, 2130968642, 2130968643, 2130968644,
            2130968645, 2130968922, 2130968923, 2130968924, 2130968925, 2130968927, 2130968928, 2130968929, 2130968930,
            2130968992, 2130969025, 2130969034, 2130969132, 2130969219, 2130969774, 2130969824};

    /**
     * ATTRS_EXTRA is by far the largest set, with 127 entries and valid indexes 0 to 126. Its
     * values rise from start to end, so a position into it is easy to miscount by hand.
     */
    public static final int[] ATTRS_EXTRA = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578,
            2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587,
            2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
            2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968612, 2130968619, 2130968620, 2130968621, 2130968622, 2130968640, 2130968684,
            2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968715, 2130968716, 2130968736, 2130968745,
            2130968798, 2130968799, 2130968800, 2130968802, 2130968803, 2130968804, 2130968805, 2130968822, 2130968824,
            2130968835, 2130968862, 2130968903, 2130968904, 2130968905, 2130968912, 2130968917, 2130968934, 2130968935,
            2130968938, 2130968939, 2130968940, 2130969061, 2130969078, 2130969223, 2130969224, 2130969225, 2130969226,
            2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237,
            2130969535, 2130969536, 2130969537, 2130969556, 2130969558, 2130969575, 2130969577, 2130969578, 2130969579,
            2130969597, 2130969599, 2130969600, 2130969601, 2130969633, 2130969634, 2130969740, 2130969797, 2130969799,
            2130969800, 2130969801, 2130969803, 2130969804, 2130969805, 2130969806, 2130969813, 2130969814, 2130969866,
            2130969867, 2130969869, 2130969870, 2130969909, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929,
            2130969930, 2130969931, 2130969932, 2130969933, 2130969934};

    public static final int[] ATTRS_HOLDER = new int[]{2130968797};

    /**
     * The two ids in ATTRS_NODE also open ATTRS_ANCHOR and ATTRS_MARGIN, so indexes 0 and 1 read
     * the same ids in all three arrays.
     */
    public static final int[] ATTRS_NODE = new int[]{16842901, 16842904};

    public static final int[] ATTRS_ROOT = new int[]{2130968625};

    public static final int[] ATTRS_ANCHOR = new int[]{16842901, 16842904, 2130968679, 2130969055, 2130969056};

    public static final int[] ATTRS_FLOW = new int[]{2130968769, 2130968770, 2130968771, 2130968772};

    public static final int[] ATTRS_WRAP = new int[]{2130968630, 2130968681, 2130968682, 2130968683, 2130969710,
            2130969837, 2130969838, 2130969839};

    public static final int[] ATTRS_SIZE = new int[]{16843173, 16843551, 16844359, 2130968626, 2130969128};

    public static final int[] ATTRS_PADDING = new int[]{16843015, 2130968710, 2130968717, 2130968718};

    public static final int[] ATTRS_MARGIN = new int[]{16842901, 16842904, 2130969566, 2130969569, 2130969570,
            2130969829, 2130969831};

    /**
     * 2130968797 recurs across sets. It is index 3 here, index 0 in ATTRS_TEXT and ATTRS_HOLDER,
     * index 1 in ATTRS_VISIBILITY and ATTRS_SCALE, and index 2 in ATTRS_LABEL.
     */
    public static final int[] ATTRS_COLOR = new int[]{2130968636, 2130968637, 2130968664, 2130968797, 2130968926,
            2130969040, 2130969632, 2130969828};

    public static final int[] ATTRS_TEXT = new int[]{2130968797, 2130969038, 2130969074};

    /**
     * This array has the same two values as ATTRS_SCALE but is a separate object, so == between
     * the two is false.
     */
    public static final int[] ATTRS_VISIBILITY = new int[]{2130968679, 2130968797};

    public static final int[] ATTRS_WIDTH = new int[]{2130969026, 2130969027, 2130969028, 2130969029, 2130969030,
            2130969031, 2130969032};

    public static final int[] ATTRS_HEIGHT = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969024,
            2130969033, 2130969034, 2130969035, 2130969894};

    /**
     * 16842961 is index 2 here but index 1 in ATTRS_ENABLED, which leaves out the middle id.
     */
    public static final int[] ATTRS_ORIENTATION = new int[]{16842755, 16842960, 16842961};

    public static final int[] ATTRS_ENABLED = new int[]{16842755, 16842961};

    public static final int[] ATTRS_GRAVITY = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    /**
     * 16843173 is index 0 here and is also index 0 in ATTRS_SIZE.
     */
    public static final int[] ATTRS_ID = new int[]{16843173, 16844052};

    public static final int[] ATTRS_BACKGROUND = new int[]{16842927, 16842948, 16843046, 16843047, 16843048,
            2130968907, 2130968915, 2130969410, 2130969616};

    public static final int[] ATTRS_SRC = new int[]{16842931, 16842996, 16842997, 16843137};

    public static final int[] ATTRS_CHECKED = new int[]{16843436, 16843437};

    public static final int[] ATTRS_ALPHA = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    public static final int[] ATTRS_TEXT_STYLE = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611,
            2130968627, 2130968846, 2130969072, 2130969073, 2130969516, 2130969611, 2130969872};

    public static final int[] ATTRS_DRAWABLE = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130969562, 2130969722};

    public static final int[] ATTRS_MAX = new int[]{16843126, 16843465, 2130969523};

    public static final int[] ATTRS_MIN = new int[]{2130969711};

    public static final int[] ATTRS_STEP = new int[]{2130969525, 2130969531};

    public static final int[] ATTRS_FONT = new int[]{16842948, 16842987, 16842993, 2130968987, 2130968988, 2130968989,
            2130968990, 2130968991, 2130969140, 2130969585, 2130969630, 2130969703};

    public static final int[] ATTRS_ICON = new int[]{16842970, 16843039, 16843296, 16843364, 2130968778, 2130968838,
            2130968898, 2130969042, 2130969075, 2130969137, 2130969571, 2130969572, 2130969595, 2130969596, 2130969727,
            2130969736, 2130969911};

    public static final int[] ATTRS_SCALE = new int[]{2130968679, 2130968797};

    public static final int[] ATTRS_LABEL = new int[]{16842948, 2130968679, 2130968797};

    public static final int[] ATTRS_INDEX = new int[]{16842930, 16843126, 16843131, 16843362, 2130969557};

    public static final int[] ATTRS_ORDER = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] ATTRS_TAG = new int[]{16843161};

    public static final int[] ATTRS_STATE = new int[]{2130969088, 2130969215, 2130969737};

    public static final int[] ATTRS_TINT = new int[]{16843044, 16843045, 16843074, 2130969619, 2130969635, 2130969738,
            2130969739, 2130969741, 2130969834, 2130969835, 2130969836, 2130969877, 2130969884, 2130969885};

    public static final int[] ATTRS_CLICK = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969025, 2130969034, 2130969774,
            2130969824};

    public static final int[] ATTRS_THEME = new int[]{16842927, 16843072, 2130968711, 2130968786, 2130968787,
            2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130969239, 2130969240, 2130969402,
            2130969411, 2130969506, 2130969507, 2130969557, 2130969728, 2130969730, 2130969731, 2130969850, 2130969854,
            2130969855, 2130969856, 2130969857, 2130969858, 2130969859, 2130969861, 2130969862};

    public static final int[] ATTRS_ACTION = new int[]{16842752, 16842970, 2130969527, 2130969530, 2130969826};

    public static final int[] ATTRS_SUBTITLE = new int[]{16842964, 2130968656, 2130968657};

    public static final int[] ATTRS_NAME = new int[]{16842960, 16842994, 16842995};

    // The attributes of CircleImageView and CircularSlider (values/attrs.xml).
    public static final int[] ATTRS_CIRCLE_IMAGE_VIEW = com.ixdenix.ags.R.styleable.CircleImageView;
    /**
     * By the Android rule for generated styleable fields, each of these ints is an index into
     * ATTRS_CIRCLE_IMAGE_VIEW. It is meaningful only on values obtained with that array; used on
     * another array, it reads an unrelated slot.
     */
    public static final int ATTRS_BORDER_WIDTH = com.ixdenix.ags.R.styleable.CircleImageView_border_width;
    public static final int ATTRS_BORDER_COLOR = com.ixdenix.ags.R.styleable.CircleImageView_border_color;
    public static final int ATTRS_BORDER_OVERLAY = com.ixdenix.ags.R.styleable.CircleImageView_border_overlay;
    public static final int ATTRS_FILL_COLOR = com.ixdenix.ags.R.styleable.CircleImageView_fill_color;
    /**
     * The index constants below follow the same rule: they are valid only for values obtained with
     * ATTRS_CIRCULAR_SLIDER, not with ATTRS_CIRCLE_IMAGE_VIEW.
     */
    public static final int[] ATTRS_CIRCULAR_SLIDER = com.ixdenix.ags.R.styleable.CircularSlider;
    public static final int ATTRS_START_ANGLE = com.ixdenix.ags.R.styleable.CircularSlider_start_angle;
    public static final int ATTRS_ANGLE = com.ixdenix.ags.R.styleable.CircularSlider_angle;
    public static final int ATTRS_THUMB_SIZE = com.ixdenix.ags.R.styleable.CircularSlider_thumb_size;
    public static final int ATTRS_THUMB_COLOR = com.ixdenix.ags.R.styleable.CircularSlider_thumb_color;
    public static final int ATTRS_BORDER_THICKNESS = com.ixdenix.ags.R.styleable.CircularSlider_border_thickness;
    public static final int ATTRS_SLIDER_BORDER_COLOR = com.ixdenix.ags.R.styleable.CircularSlider_slider_border_color;
    public static final int ATTRS_BORDER_GRADIENT_COLORS = com.ixdenix.ags.R.styleable.CircularSlider_border_gradient_colors;
    public static final int ATTRS_THUMB_IMAGE = com.ixdenix.ags.R.styleable.CircularSlider_thumb_image;
}
