package app.ids;

/**
 * Names are the hexadecimal form of the values, such as 0x7f06009b equalling 2131099803, and the
 * entries are unordered.
 */
public final class LayoutResourceIds {
    public static final int id_7f06009b = 2131099803;
    public static final int id_7f060028 = 2131099688;
    public static final int id_7f0601e1 = 2131100129;
    public static final int id_7f06008c = 2131099788;
    public static final int id_7f0601e2 = 2131100130;
    public static final int id_7f060044 = 2131099716;
    public static final int id_7f06008d = 2131099789;
    public static final int id_7f0602b5 = 2131100341;
    public static final int id_7f06008e = 2131099790;
}
