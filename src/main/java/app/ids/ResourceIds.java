/*
 * Holds literal int constants, drawable id aliases and the imageSize value used by callers
 * elsewhere. The literals are constant expressions, so Java copies each value into every class
 * that reads it, and those classes see a change only after recompiling.
 */
package app.ids;

public final class ResourceIds {
    /**
     * Values climb by one per line from 2131231162 here to 2131231173 at id_7f0801c5, then the
     * next line jumps to 2131231182. Nothing here checks that a new value is unused, so compare it
     * against the whole list before adding one.
     */
    public static final int id_7f0801ba = 2131231162;
    public static final int id_7f0801bb = 2131231163;
    public static final int id_7f0801bc = 2131231164;
    public static final int id_7f0801bd = 2131231165;
    public static final int id_7f0801be = 2131231166;
    public static final int id_7f0801bf = 2131231167;
    public static final int id_7f0801c0 = 2131231168;
    public static final int id_7f0801c1 = 2131231169;
    public static final int id_7f0801c2 = 2131231170;
    public static final int id_7f0801c3 = 2131231171;
    public static final int id_7f0801c4 = 2131231172;
    public static final int id_7f0801c5 = 2131231173;
    public static final int id_7f0801ce = 2131231182;
    public static final int id_7f0801cf = 2131231183;
    public static final int id_7f0801d0 = 2131231184;
    public static final int id_7f0801d1 = 2131231185;
    public static final int id_7f0801d2 = 2131231186;
    public static final int id_7f0801d3 = 2131231187;
    public static final int id_7f0801d4 = 2131231188;
    public static final int id_7f0801d5 = 2131231189;
    public static final int id_7f0801d6 = 2131231190;
    public static final int id_7f0801d8 = 2131231192;
    public static final int id_7f0801d9 = 2131231193;
    public static final int id_7f0801da = 2131231194;
    public static final int id_7f0801db = 2131231195;
    public static final int id_7f0801dc = 2131231196;
    /**
     * From here on, lines follow neither name nor value order, e.g. 2131230995, then 2131231197,
     * then 2131230959, so find a constant by name rather than by position.
     */
    public static final int id_7f080113 = 2131230995;
    public static final int id_7f0801dd = 2131231197;
    public static final int id_7f0800ef = 2131230959;
    public static final int id_7f080114 = 2131230996;
    public static final int id_7f0801de = 2131231198;
    public static final int id_7f0800ae = 2131230894;
    public static final int id_7f080115 = 2131230997;
    public static final int id_7f0801df = 2131231199;
    public static final int id_7f0800a5 = 2131230885;
    public static final int id_7f0800af = 2131230895;
    public static final int id_7f0800b0 = 2131230896;
    public static final int id_7f0800b1 = 2131230897;
    public static final int id_7f0800f3 = 2131230963;
    public static final int id_7f080116 = 2131230998;
    public static final int id_7f0801e0 = 2131231200;
    public static final int id_7f0800ce = 2131230926;
    public static final int id_7f080060 = 2131230816;
    public static final int id_7f080117 = 2131230999;
    public static final int id_7f0801e1 = 2131231201;
    public static final int id_7f0800a6 = 2131230886;
    public static final int id_7f0800cf = 2131230927;
    public static final int id_7f080118 = 2131231000;
    public static final int id_7f0801e2 = 2131231202;
    public static final int id_7f0800b2 = 2131230898;
    public static final int id_7f0800d0 = 2131230928;
    public static final int id_7f080065 = 2131230821;
    public static final int id_7f080119 = 2131231001;
    public static final int id_7f0801e3 = 2131231203;
    public static final int id_7f0800a7 = 2131230887;
    public static final int id_7f08011f = 2131231007;
    public static final int id_7f0801e4 = 2131231204;
    public static final int id_7f080120 = 2131231008;
    public static final int id_7f0801e6 = 2131231206;
    public static final int id_7f080061 = 2131230817;
    public static final int id_7f080101 = 2131230977;
    public static final int id_7f0800c6 = 2131230918;
    public static final int id_7f080103 = 2131230979;
    public static final int id_7f0800f8 = 2131230968;
    public static final int id_7f080121 = 2131231009;
    public static final int id_7f0801e8 = 2131231208;
    public static final int id_7f080135 = 2131231029;
    public static final int id_7f0801e9 = 2131231209;
    public static final int id_7f080136 = 2131231030;
    public static final int id_7f0801ea = 2131231210;
    public static final int id_7f080137 = 2131231031;
    public static final int id_7f0801ef = 2131231215;
    public static final int id_7f080138 = 2131231032;
    public static final int id_7f0801f0 = 2131231216;
    public static final int id_7f0800c7 = 2131230919;
    public static final int id_7f080066 = 2131230822;
    public static final int id_7f080139 = 2131231033;
    public static final int id_7f0801f1 = 2131231217;
    public static final int id_7f08013a = 2131231034;
    public static final int id_7f0801f2 = 2131231218;
    public static final int id_7f0800d6 = 2131230934;
    public static final int id_7f0800d7 = 2131230935;
    public static final int id_7f0800fa = 2131230970;
    public static final int id_7f0800c8 = 2131230920;
    public static final int id_7f08013b = 2131231035;
    public static final int id_7f08013c = 2131231036;
    public static final int id_7f0800c9 = 2131230921;
    public static final int id_7f08015c = 2131231068;
    public static final int id_7f0800ca = 2131230922;
    public static final int id_7f0800f4 = 2131230964;
    public static final int id_7f0800b8 = 2131230904;
    public static final int id_7f0800cc = 2131230924;
    public static final int id_7f08010d = 2131230989;
    public static final int id_7f08015e = 2131231070;
    public static final int id_7f0800ad = 2131230893;
    public static final int id_7f0800bd = 2131230909;
    public static final int id_7f0800cd = 2131230925;
    public static final int id_7f0800fb = 2131230971;
    public static final int id_7f08008c = 2131230860;
    public static final int id_7f080161 = 2131231073;
    public static final int id_7f080168 = 2131231080;
    public static final int id_7f0800f5 = 2131230965;
    public static final int id_7f0801b6 = 2131231158;
    public static final int id_7f0800be = 2131230910;
    public static final int id_7f0801b7 = 2131231159;
    public static final int id_7f0801b8 = 2131231160;
    public static final int id_7f0801b9 = 2131231161;

    // The names its callers read.
    /** Pixel size of a drone picture on the drone detail page. */
    public static final int imageSize = 240;
    /**
     * Each field from here to the end copies the R.drawable id of the same name. The alias follows
     * the resource when the app rebuilds, and deleting or renaming that drawable stops this class
     * from compiling instead of failing at run time.
     */
    public static final int addIcon = com.ixdenix.ags.R.drawable.addIcon;
    public static final int bg_auto = com.ixdenix.ags.R.drawable.bg_auto;
    public static final int bg_confirmed = com.ixdenix.ags.R.drawable.bg_confirmed;
    public static final int bg_manual = com.ixdenix.ags.R.drawable.bg_manual;
    public static final int bg_status_done = com.ixdenix.ags.R.drawable.bg_status_done;
    public static final int bg_status_lock = com.ixdenix.ags.R.drawable.bg_status_lock;
    public static final int bg_status_offline = com.ixdenix.ags.R.drawable.bg_status_offline;
    public static final int bg_status_online = com.ixdenix.ags.R.drawable.bg_status_online;
    public static final int bg_status_work = com.ixdenix.ags.R.drawable.bg_status_work;
    public static final int bg_status_working = com.ixdenix.ags.R.drawable.bg_status_working;
    public static final int bg_task_complete = com.ixdenix.ags.R.drawable.bg_task_complete;
    public static final int bg_task_incomplete = com.ixdenix.ags.R.drawable.bg_task_incomplete;
    public static final int bg_team_identity_leader = com.ixdenix.ags.R.drawable.bg_team_identity_leader;
    public static final int bg_team_identity_member = com.ixdenix.ags.R.drawable.bg_team_identity_member;
    public static final int bg_unconfirmed = com.ixdenix.ags.R.drawable.bg_unconfirmed;
    public static final int bg_work_complete = com.ixdenix.ags.R.drawable.bg_work_complete;
    public static final int bg_work_incomplete = com.ixdenix.ags.R.drawable.bg_work_incomplete;
    public static final int center_marker = com.ixdenix.ags.R.drawable.center_marker;
    /**
     * The country icons are listed as country_icon_1, country_icon_10, then 2 through 9, so the
     * tenth sits second. Code that picks one by number must map the number to a name, not to line
     * order.
     */
    public static final int country_icon_1 = com.ixdenix.ags.R.drawable.country_icon_1;
    public static final int country_icon_10 = com.ixdenix.ags.R.drawable.country_icon_10;
    public static final int country_icon_2 = com.ixdenix.ags.R.drawable.country_icon_2;
    public static final int country_icon_3 = com.ixdenix.ags.R.drawable.country_icon_3;
    public static final int country_icon_4 = com.ixdenix.ags.R.drawable.country_icon_4;
    public static final int country_icon_5 = com.ixdenix.ags.R.drawable.country_icon_5;
    public static final int country_icon_6 = com.ixdenix.ags.R.drawable.country_icon_6;
    public static final int country_icon_7 = com.ixdenix.ags.R.drawable.country_icon_7;
    public static final int country_icon_8 = com.ixdenix.ags.R.drawable.country_icon_8;
    public static final int country_icon_9 = com.ixdenix.ags.R.drawable.country_icon_9;
    public static final int defaultHeader = com.ixdenix.ags.R.drawable.defaultHeader;
    public static final int default_picture = com.ixdenix.ags.R.drawable.default_picture;
    public static final int doneBackground = com.ixdenix.ags.R.drawable.doneBackground;
    public static final int drawableComplete = com.ixdenix.ags.R.drawable.drawableComplete;
    public static final int drawableIncomplete = com.ixdenix.ags.R.drawable.drawableIncomplete;
    public static final int error_image = com.ixdenix.ags.R.drawable.error_image;
    public static final int fullScreenEnter = com.ixdenix.ags.R.drawable.fullScreenEnter;
    public static final int fullScreenExit = com.ixdenix.ags.R.drawable.fullScreenExit;
    public static final int full_mode_icon = com.ixdenix.ags.R.drawable.full_mode_icon;
    public static final int ic_accounts = com.ixdenix.ags.R.drawable.ic_accounts;
    public static final int ic_aux_end = com.ixdenix.ags.R.drawable.ic_aux_end;
    public static final int ic_aux_start = com.ixdenix.ags.R.drawable.ic_aux_start;
    public static final int ic_block = com.ixdenix.ags.R.drawable.ic_block;
    public static final int ic_calib = com.ixdenix.ags.R.drawable.ic_calib;
    public static final int ic_center = com.ixdenix.ags.R.drawable.ic_center;
    public static final int ic_confirm = com.ixdenix.ags.R.drawable.ic_confirm;
    public static final int ic_download = com.ixdenix.ags.R.drawable.ic_download;
    public static final int ic_downloaded = com.ixdenix.ags.R.drawable.ic_downloaded;
    public static final int ic_drones = com.ixdenix.ags.R.drawable.ic_drones;
    public static final int ic_engine_off = com.ixdenix.ags.R.drawable.ic_engine_off;
    public static final int ic_engine_on = com.ixdenix.ags.R.drawable.ic_engine_on;
    /**
     * ic_full_mode here and full_mode_icon below, like ic_normal_mode and normal_mode_icon, alias
     * differently named drawables. Each pair can therefore hold different images, and editing one
     * leaves the other unchanged.
     */
    public static final int ic_full_mode = com.ixdenix.ags.R.drawable.ic_full_mode;
    public static final int ic_mode_barrier = com.ixdenix.ags.R.drawable.ic_mode_barrier;
    public static final int ic_mode_block = com.ixdenix.ags.R.drawable.ic_mode_block;
    public static final int ic_mode_calib = com.ixdenix.ags.R.drawable.ic_mode_calib;
    public static final int ic_mode_pole = com.ixdenix.ags.R.drawable.ic_mode_pole;
    public static final int ic_normal_mode = com.ixdenix.ags.R.drawable.ic_normal_mode;
    public static final int ic_track = com.ixdenix.ags.R.drawable.ic_track;
    public static final int iconBlocks = com.ixdenix.ags.R.drawable.iconBlocks;
    public static final int iconCenterHighlight = com.ixdenix.ags.R.drawable.iconCenterHighlight;
    public static final int iconCenterNormal = com.ixdenix.ags.R.drawable.iconCenterNormal;
    public static final int iconDevice = com.ixdenix.ags.R.drawable.iconDevice;
    public static final int iconEmployee = com.ixdenix.ags.R.drawable.iconEmployee;
    public static final int iconTask = com.ixdenix.ags.R.drawable.iconTask;
    public static final int iconTeam = com.ixdenix.ags.R.drawable.iconTeam;
    public static final int iconWork = com.ixdenix.ags.R.drawable.iconWork;
    public static final int lockIcon = com.ixdenix.ags.R.drawable.lockIcon;
    public static final int mapButtonIcon = com.ixdenix.ags.R.drawable.mapButtonIcon;
    public static final int markerIconFix = com.ixdenix.ags.R.drawable.markerIconFix;
    public static final int markerIconNoFix = com.ixdenix.ags.R.drawable.markerIconNoFix;
    public static final int markerRtkDefault = com.ixdenix.ags.R.drawable.markerRtkDefault;
    public static final int markerRtkType2 = com.ixdenix.ags.R.drawable.markerRtkType2;
    public static final int markerRtkType3 = com.ixdenix.ags.R.drawable.markerRtkType3;
    public static final int modeIcon = com.ixdenix.ags.R.drawable.modeIcon;
    public static final int normal_mode_icon = com.ixdenix.ags.R.drawable.normal_mode_icon;
    public static final int noticeIcon = com.ixdenix.ags.R.drawable.noticeIcon;
    public static final int pendingBackground = com.ixdenix.ags.R.drawable.pendingBackground;
    public static final int person_certified = com.ixdenix.ags.R.drawable.person_certified;
    public static final int placeholder_image = com.ixdenix.ags.R.drawable.placeholder_image;
    public static final int tabDetail = com.ixdenix.ags.R.drawable.tabDetail;
    public static final int tabHistory = com.ixdenix.ags.R.drawable.tabHistory;
    public static final int unlockIcon = com.ixdenix.ags.R.drawable.unlockIcon;
    public static final int warningIcon = com.ixdenix.ags.R.drawable.warningIcon;
}
