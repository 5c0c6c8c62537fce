/*
 * Rotates a TextSwitcher through a list of strings on a timer. begin shows the first string,
 * builds slide-and-fade animations sized to the view's height and starts a Handler task that
 * advances one entry at a time. The Handler is bound to the Looper of the thread that constructs
 * this object, so switches run on that thread. stop cancels the pending switch.
 */
package app.log;

import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;

import java.util.List;

public class TextSwitcherAnimation {
    private TextSwitcher textSwitcher;
    private List<String> texts;
    private int currentIndex;
    private int intervalMillis = 1000; // 文本切换间隔时间，单位：毫秒
    private AnimationSet inAnimation; // TextSwitcher进入动画
    private AnimationSet outAnimation; // TextSwitcher离开动画
    private Handler handler = new Handler();
    /**
     * Re-posts itself, so after the first switch texts change every 2*intervalMillis (2000 ms).
     * This leaves each 1000 ms animation time to finish.
     */
    private Runnable switchTask = new Runnable() {
        @Override
        public void run() {
            advance();
            handler.postDelayed(switchTask, intervalMillis * 2); // 每间隔一定时间执行一次
        }
    };

    public TextSwitcherAnimation(TextSwitcher textSwitcher, List<String> texts) {
        this.textSwitcher = textSwitcher;
        this.texts = texts;
    }

    private void createAnimations() {
        int textHeight = textSwitcher.getHeight();
        // Before layout the height is 0; measuring with 0 specs (UNSPECIFIED) gives the
        // wrap-content height instead.
        if(textHeight<=0){
            textSwitcher.measure(0, 0);
            textHeight = textSwitcher.getMeasuredHeight();
        }

        // Passing true makes the child animations share the set's interpolator.
        inAnimation = new AnimationSet(true);
        outAnimation = new AnimationSet(true);

        // TextSwitcher进入动画
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f); // 透明度从0到1
        TranslateAnimation slideUp = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, textHeight, Animation.ABSOLUTE, 0.0f); // 上移动画
        inAnimation.addAnimation(fadeIn);
        inAnimation.addAnimation(slideUp);
        inAnimation.setDuration(1000); // 动画持续时间

        // TextSwitcher离开动画
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); // 透明度从1到0
        TranslateAnimation slideDown = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -textHeight); // 上移离开动画
        outAnimation.addAnimation(fadeOut);
        outAnimation.addAnimation(slideDown);
        outAnimation.setDuration(1000); // 动画持续时间
    }

    private void advance() {
        if (texts.size() == 0) {
            return;
        }

        // The modulo wraps the index and also clamps it after setTexts supplies a shorter list;
        // with 3 texts, index 2 becomes 3 % 3 = 0. An empty list leaves the index and the
        // displayed text unchanged.
        currentIndex = ++currentIndex % texts.size();
        textSwitcher.setText(texts.get(currentIndex));
    }

    public void stop() {
        handler.removeCallbacks(switchTask);
    }

    /**
     * The index is not reset here, so rotation continues from the next position in the new list.
     */
    public TextSwitcherAnimation setTexts(List<String> texts) {
        this.texts = texts;
        return this;
    }

    public void start() {
        stop(); // 停止之前的切换任务
        // The first switch comes after one interval (1000 ms), shorter than the later ones.
        handler.postDelayed(switchTask, intervalMillis);
    }

    /**
     * The animations must be installed before start, otherwise text changes appear without
     * transition.
     */
    public void begin() {
        currentIndex = 0;
        if (texts == null) {
            Log.v("TextSwitcherAnimation", "texts is null");
            return;
        }
        if (textSwitcher == null) {
            Log.v("TextSwitcherAnimation", "textSwitcher is null");
            return;
        }
        if (texts.size() > 0) {
            textSwitcher.setText(texts.get(0));
        }
        createAnimations();
        textSwitcher.setInAnimation(inAnimation);
        textSwitcher.setOutAnimation(outAnimation);

        start();
    }
}
