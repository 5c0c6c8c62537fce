/*
 * Keeps fixed popup defaults behind static getters, a few public static fields any caller may
 * write, and a builder that collects settings into one PopupInfo and attaches it to list popups
 * from the XPopup library. Callers chain setters on PopupBuilder and then call a build or create
 * method. Every popup it creates, and every view passed to applyConfig, receives the same
 * PopupInfo instance, so setters called later also change popups that were already built.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.impl.AttachListPopupView;
import com.lxj.xpopup.impl.BottomListPopupView;

import app.listener.ResultListener;
import app.ui.state.EdgeSide;

public class PopupDefaults {
    /**
     * Color.parseColor runs when the class initializes; these private values have no setters, so
     * the getters below always return them.
     */
    private static int darkColor = Color.parseColor("#121212");

    private static int animDuration = 300;

    private static int shadowColor = Color.parseColor("#55000000");

    private static int gravityMode = 0;

    private static int maskColor = Color.parseColor("#7F000000");

    /**
     * Public and writable from anywhere; nothing in this class reads this field or the two below.
     */
    public static int popupGravity = 0;

    public static int popupAlpha = 0;

    public static PointF touchPoint = null;

    public static int getAnimDuration() {
        return animDuration;
    }

    public static int getDarkColor() {
        return darkColor;
    }

    public static int getGravityMode() {
        return gravityMode;
    }

    public static int getMaskColor() {
        return maskColor;
    }

    public static int getShadowColor() {
        return shadowColor;
    }

    public static class PopupBuilder {
        private Context context;
        private final PopupInfo config = new PopupInfo();

        public PopupBuilder(Context context) {
            this.context = context;
        }

        /**
         * Overwrites the view's popupInfo with this builder's shared config and returns the same
         * view.
         */
        public BasePopupView applyConfig(BasePopupView popupView) {
            popupView.popupInfo = config;
            return popupView;
        }

        public PopupBuilder setAutoDismiss(Boolean autoDismiss) {
            config.autoDismiss = autoDismiss;
            return this;
        }

        public PopupBuilder setCallback(EdgeSide callback) {
            config.popupPosition = callback;
            return this;
        }

        public PopupBuilder setAttachView(View view) {
            config.atView = view;
            return this;
        }

        public PopupBuilder setNativeMode(boolean mode) {
            config.nativeMode = mode;
            return this;
        }

        /**
         * Delegates with texts set to null and -1, which createBottomList forwards as yOffset and
         * createBottomListAt hands to setCheckedPosition; width and height end up as 0.
         */
        public BottomListPopupView buildBottomList(CharSequence title, String[] actionsName, ResultListener listener) {
            return createBottomList(title, actionsName, null, -1, listener);
        }

        public PopupBuilder setPublic(boolean enabled) {
            config.publicMode = enabled;
            return this;
        }

        public BottomListPopupView createBottomList(CharSequence title, String[] actionsName, int[] texts, int res, ResultListener listener) {
            return createBottomListAt(title, actionsName, texts, res, listener, 0, 0);
        }

        /**
         * Fixes width and height at 0 and passes the alignment value 17 on to gravity().
         */
        public AttachListPopupView buildAttachList(String[] actionsName, int[] texts, ResultListener listener) {
            return createAttachList(actionsName, texts, listener, 0, 0, 17);
        }

        public PopupBuilder setAnimated(Boolean animated) {
            config.animated = animated;
            return this;
        }

        public PopupBuilder setHasShadow(Boolean hasShadow) {
            config.hasShadowBg = hasShadow;
            return this;
        }

        /**
         * listener::onResult adapts ResultListener to the popup's select listener; popupInfo is
         * assigned after construction, replacing any earlier value with the shared config.
         */
        public AttachListPopupView createAttachList(String[] actionsName, int[] texts, ResultListener listener, int width, int height, int alignment) {
            AttachListPopupView popupView = new AttachListPopupView(context, width, height)
                    .setData(actionsName, texts)
                    .gravity(alignment)
                    .setOnSelectListener(listener::onResult);
            popupView.popupInfo = config;
            return popupView;
        }

        /**
         * yOffset reaches setCheckedPosition; the popup then gets the shared config, the same way
         * createAttachList does.
         */
        public BottomListPopupView createBottomListAt(CharSequence title, String[] actionsName, int[] texts, int yOffset, ResultListener listener, int width, int height) {
            BottomListPopupView popupView = new BottomListPopupView(context, width, height)
                    .setData(title, actionsName, texts)
                    .setCheckedPosition(yOffset)
                    .setOnSelectListener(listener::onResult);
            popupView.popupInfo = config;
            return popupView;
        }
    }

}
