/*
 * Turns a stream of MotionEvents into tap, double tap, long press, scroll, vertical scroll and
 * fling callbacks on a GestureListener. onTouchEvent updates boolean flags and the stored down and
 * up events, while delayed messages on TapHandler supply the timing. TAP confirms a single tap 300
 * ms after a down unless a second down arrives, SHOW_PRESS fires a long press 680 ms after the
 * down, and DELAY_RESET mutes moves for 100 ms after a finger lifts. Every event of a gesture must
 * reach onTouchEvent in order, because each case relies on flags set by earlier events.
 */
package app.gesture;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * 检测单击、双击、长按、滚动和抛掷手势
 */
public class TapGestureDetector {
    /**
     * The second down counts as a double tap only if it comes 40 to 300 ms after the previous up;
     * the same 300 ms delays the single-tap confirmation.
     */
    private static final int DOUBLE_TAP_TIMEOUT = 300;
    private static final int DOUBLE_TAP_WAIT_MIN = 40;

    /**
     * Message codes for TapHandler; each one is removed before it is sent again.
     */
    private static final int SHOW_PRESS = 1;
    private static final int TAP = 2;
    private static final int DELAY_RESET = 3;

    private int scrollSlop;//<双击后进入垂直滚动的最小距离
    private int touchSlopSquare;//<开始滚动的最小距离
    private int doubleTapCancelSquare;//<超出后不再判定为双击
    private int doubleTapSlopSquare;//<双击之间手指滑动的最大距离
    private int longPressSlopSquare;//<长按之间手指滑动的最大距离
    private int doubleTapMoveSquare;//<单次移动的最大距离，超出后取消长按


    /**
     * Velocities are in pixels per second, since they are computed over 1000 ms. Any speed above 0
     * flings, and speeds are capped at 1000.
     */
    private int minimumFlingVelocity = 0;
    private int maximumFlingVelocity = 1000;

    /**
     * The tracker lives for one gesture: it is obtained on the first event and recycled on up, on
     * cancel, or when a long press fires.
     */
    private VelocityTracker velocityTracker;
    /**
     * Both are private copies made with MotionEvent.obtain and recycled when replaced, because
     * they are kept beyond the call that delivered them.
     */
    private MotionEvent previousUpEvent;
    private MotionEvent currentDownEvent;

    /**
     * Focus is the average position of the fingers still down. last* follows each consumed move,
     * while down* marks where distance measurement started.
     */
    private float lastFocusX;
    private float lastFocusY;

    private float downFocusX;
    private float downFocusY;

    /**
     * 已识别为双击，之后的事件交给 onDoubleTapEvent 处理
     */
    private boolean doubleTapCommitted;
    /**
     * 手指仍未抬起
     */
    private boolean isPending;
    /**
     * 双击后拖动超出距离，进入垂直滚动
     */
    private boolean scrolling;
    /**
     * 已触发长按
     */
    private boolean inLongPress;
    /**
     * 手指一直停留在点击范围内
     */
    private boolean isPointerDown;
    /**
     * 手指仍在双击允许的范围内
     */
    private boolean doubleTapCandidate;
    /**
     * 仍可能触发长按
     */
    private boolean firstTapPending;
    /**
     * 单击确认到期时手指仍未抬起，推迟到抬起时确认
     */
    private boolean doubleTapPending;

    private final TapHandler handler;
    private final GestureListener listener;

    public TapGestureDetector(DensityConfig config, GestureListener listener) {
        this(config, listener, null);
    }

    /**
     * Timing messages run on the given handler's looper, or on the main looper when none is given.
     */
    public TapGestureDetector(DensityConfig config, GestureListener listener, Handler handler) {
        if (handler != null) {
            this.handler = new TapHandler(handler);
        } else {
            this.handler = new TapHandler();
        }
        this.listener = listener;
        applyConfig(config);
    }

    /**
     * Analyzes the given motion event and if applicable triggers the
     * appropriate callbacks on the {@link GestureListener} supplied.
     *
     * @param ev The current motion event.
     * @return true if the {@link GestureListener} consumed the event,
     *         else false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        // On a pointer up the lifting finger is left out of the focus average. With fingers at x
        // 100 and 300 and the second one lifting, the sum is 100 and div is 1, so the focus stays
        // at 100 instead of jumping to 200.
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        //< 计算各手指的焦点，正在抬起的手指不计入
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        boolean handled = false;

        switch (action & MotionEvent.ACTION_MASK) {
            // Moving both focus points to the remaining fingers keeps the next move from reporting
            // the lift as a jump, and clearing isPointerDown and doubleTapCandidate ends any tap
            // from this gesture.
            case MotionEvent.ACTION_POINTER_UP:
                lastFocusX = downFocusX = focusX;
                lastFocusY = downFocusY = focusY;

                isPointerDown = false;
                doubleTapCandidate = false;

                handler.removeMessages(DELAY_RESET);
                //< 短时间内忽略移动事件
                handler.sendEmptyMessageDelayed(DELAY_RESET, 100);

                //< 剩余手指与抬起手指的速度方向相反时清除速度
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                // A negative dot product means a remaining finger moves against the lifted one.
                // For example, an up-finger velocity of (100, 0) against (-50, 0) gives -5000, so
                // the tracker is cleared and no fling follows.
                int upIndex = ev.getActionIndex();
                int id1 = ev.getPointerId(upIndex);
                float x1 = velocityTracker.getXVelocity(id1);
                float y1 = velocityTracker.getYVelocity(id1);
                for (int i = 0; i < count; i++) {
                    if (i == upIndex) continue;

                    int id2 = ev.getPointerId(i);
                    float x = x1 * velocityTracker.getXVelocity(id2);

                    float y = y1 * velocityTracker.getYVelocity(id2);

                    float dot = x + y;
                    if (dot < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;
            // A second finger ends every pending tap, double tap and long press, but keeps the
            // tracker and isPending.
            case MotionEvent.ACTION_POINTER_DOWN:
                resetPendingState();
                break;

            case MotionEvent.ACTION_DOWN:
                boolean tapHandled = false;
                if (listener != null) {
                    // A queued TAP means the previous up is still inside the confirmation window.
                    // Removing it drops that tap's confirmation, and if this down is not a double
                    // tap, a new TAP is queued for it.
                    boolean hadTapMessage = handler.hasMessages(TAP);
                    if (hadTapMessage) {
                        handler.removeMessages(TAP);
                    }
                    // isDoubleTap reads doubleTapCandidate as the previous gesture left it, before
                    // it is set to true below, so a first tap that strayed past
                    // doubleTapCancelSquare cannot start a double tap.
                    if (currentDownEvent != null && previousUpEvent != null && hadTapMessage
                            && isDoubleTap(currentDownEvent, previousUpEvent, ev)) {
                        //< 第二次按下，识别为双击
                        doubleTapCommitted = true;
                        // The non-short-circuit | runs both callbacks even when the first returns
                        // true.
                        tapHandled = listener.onDoubleTap(currentDownEvent) | listener.onDoubleTapEvent(ev);
                    } else {
                        handler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                    }
                }

                lastFocusX = downFocusX = focusX;
                lastFocusY = downFocusY = focusY;
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(ev);
                isPointerDown = true;
                doubleTapCandidate = true;
                isPending = true;
                inLongPress = false;
                firstTapPending = true;
                doubleTapPending = false;

                handler.removeMessages(SHOW_PRESS);
                // Down time and the message time share the uptime clock, so the long press fires
                // 680 ms after the finger went down, not after this call.
                handler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getDownTime() + 180 + 500);
                handled = tapHandled | listener.onDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // scrollX and scrollY are last minus current, so a move right or down gives
                // negative values, while onVerticalScroll receives current minus last. A move from
                // y 200 to 230 passes scrollY -30 but a vertical distance of +30.
                float scrollX = lastFocusX - focusX;
                float scrollY = lastFocusY - focusY;
                // A consumed vertical scroll ends the double tap; if it is not consumed, the event
                // falls through to the checks below.
                if (scrolling) {
                    handled |= listener.onVerticalScroll(ev, focusY - lastFocusY);
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                    if (handled) {
                        //< 滚动已经开始，去除双击的可能
                        doubleTapCommitted = false;
                        break;
                    }
                }

                if (doubleTapCommitted) {
                    //< 双击第二次按下后的移动
                    if (scrollSlop < Math.abs(focusY - downFocusY)) {
                        scrolling = true;
                    }
                    handled |= listener.onDoubleTapEvent(ev);
                    break;
                }

                if (handler.hasMessages(DELAY_RESET)) {
                    //< 多指抬起后的短时间内忽略移动
                    break;
                }

                // Distances from the down focus are truncated to int and compared as squares,
                // which avoids a square root.
                final int deltaX = (int) (focusX - downFocusX);
                final int deltaY = (int) (focusY - downFocusY);
                final int distance = deltaX * deltaX + deltaY * deltaY;
                // While the finger is inside the tap area or a long press is active, scrolling
                // waits until the squared distance passes touchSlopSquare. The first scroll that
                // leaves the tap area cancels both the pending long press and the pending tap
                // confirmation. After that, any step of at least 1 px scrolls.
                if (inLongPress || isPointerDown) {
                    //< 超出点击范围后才开始滚动
                    if (distance > touchSlopSquare) {
                        handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                        lastFocusX = focusX;
                        lastFocusY = focusY;
                        if (isPointerDown) {
                            isPointerDown = false;
                            handler.removeMessages(SHOW_PRESS);
                            handler.removeMessages(TAP);
                        }
                    }
                } else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                    handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                }

                if (doubleTapCandidate && distance > doubleTapCancelSquare) {
                    //< 手指移动超出双击允许范围，不再是双击
                    doubleTapCandidate = false;
                }

                // Total travel past longPressSlopSquare cancels the long press for good. A single
                // step larger than doubleTapMoveSquare only removes the queued SHOW_PRESS and
                // leaves firstTapPending set.
                if (!inLongPress && firstTapPending) {
                    if (distance > longPressSlopSquare) {
                        //< 移动距离过大，取消长按
                        handler.removeMessages(SHOW_PRESS);
                        firstTapPending = false;
                    } else {
                        if ((int) (scrollX * scrollX + scrollY * scrollY) <= doubleTapMoveSquare) {
                            if (null == currentDownEvent) throw new NullPointerException("mCurrentDownEvent is null");
                        } else {
                            //< 单次移动过大，取消长按
                            handler.removeMessages(SHOW_PRESS);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                isPending = false;

                // The up event is copied before the callbacks so it can become previousUpEvent,
                // whose time the next down checks in isDoubleTap.
                final MotionEvent tempEvent = MotionEvent.obtain(ev);
                if (scrolling) {
                    handled = listener.onVerticalScrollEnd(ev, focusY - lastFocusY);
                }
                // A committed double tap delivers its second up to onDoubleTapEvent.
                if (doubleTapCommitted) {
                    handled |= listener.onDoubleTapEvent(ev);
                } else if (inLongPress) {
                    handler.removeMessages(TAP);
                    inLongPress = false;
                } else if (isPointerDown) {
                    handled = listener.onSingleTapUp(ev);
                    if (doubleTapPending && listener != null) {
                        listener.onSingleTapConfirmed(ev);
                    }
                } else {
                    // The gesture left the tap area, so a fling is reported when either velocity
                    // of the first pointer exceeds minimumFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    int pointerId = ev.getPointerId(0);
                    float velocityY = velocityTracker.getYVelocity(pointerId);
                    float velocityX = velocityTracker.getXVelocity(pointerId);
                    if ((Math.abs(velocityY) > minimumFlingVelocity) || (Math.abs(velocityX) > minimumFlingVelocity)) {
                        handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
                    }
                }

                if (previousUpEvent != null) previousUpEvent.recycle();
                previousUpEvent = tempEvent;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // doubleTapCandidate is left as it is so the next down can check it in
                // isDoubleTap; TAP stays queued to confirm this tap.
                doubleTapCommitted = false;
                scrolling = false;
                doubleTapPending = false;

                handler.removeMessages(SHOW_PRESS);
                break;

            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                resetTracking();
                break;

        }
        return handled;
    }

    /**
     * resetTracking clears everything first; then isPending and inLongPress are set, so later
     * moves may still scroll and the up takes the long-press branch.
     */
    private void dispatchLongPress() {
        resetTracking();
        isPending = true;
        inLongPress = true;
        listener.onLongPress(currentDownEvent);
    }

    /**
     * Differs from resetPendingState by recycling the tracker, clearing isPending and keeping
     * scrolling; the next event obtains a new tracker.
     */
    private void resetTracking() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(TAP);
        handler.removeMessages(DELAY_RESET);
        velocityTracker.recycle();
        velocityTracker = null;
        doubleTapCommitted = false;
        isPending = false;
        isPointerDown = false;
        doubleTapCandidate = false;
        firstTapPending = false;
        doubleTapPending = false;
        inLongPress = false;
    }

    private void resetPendingState() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(TAP);
        handler.removeMessages(DELAY_RESET);
        doubleTapCommitted = false;
        scrolling = false;
        isPointerDown = false;
        doubleTapCandidate = false;
        firstTapPending = false;
        doubleTapPending = false;
        inLongPress = false;
    }

    /**
     * Gap, margin and pinch distance are squared here. The long-press and tap distances are stored
     * as given and compared against squared distances, and jitter slop stays linear.
     */
    private void applyConfig(DensityConfig config) {
        if (null == listener) {
            throw new NullPointerException("Listener must not be null");
        }
        final int gap = config.getGap();
        final int margin = config.getMargin();
        final int pinch = config.getPinchDistance();
        scrollSlop = config.getJitterSlop();
        touchSlopSquare = gap * gap;
        doubleTapCancelSquare = margin * margin;
        doubleTapSlopSquare = pinch * pinch;
        longPressSlopSquare = config.getLongDistance();
        doubleTapMoveSquare = config.getTapDistance();
    }

    /**
     * Example: a previous up at 1000 ms and a second down at 1200 ms give 200, inside the 40 to
     * 300 window. With a pinch distance of 10 the limit is 100, and two downs 6 and 7 px apart
     * give 85, which makes a double tap. Positions are taken from the two downs, truncated to int.
     */
    private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        if (!doubleTapCandidate) return false;

        //第一个up与第二个down的时间间隔要在 40 -- 300ms之间
        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > DOUBLE_TAP_TIMEOUT || deltaTime < DOUBLE_TAP_WAIT_MIN) {
            return false;
        }

        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
    }

    /**
     * Runs on the looper chosen in the constructor and reads and writes the detector's flags
     * directly.
     */
    @SuppressLint("HandlerLeak")
    private class TapHandler extends Handler {
        TapHandler() {
            super(Looper.getMainLooper());
        }

        TapHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The long press is skipped during a vertical scroll after a double tap.
                case SHOW_PRESS:
                    if (!scrolling) dispatchLongPress();
                    break;

                case TAP:
                    // If the user's finger is still down, do not count it as a tap
                    if (null != listener) {
                        // With the finger up, the tap is confirmed with the stored down event;
                        // otherwise confirmation waits for ACTION_UP through doubleTapPending.
                        if (!isPending) {
                            listener.onSingleTapConfirmed(currentDownEvent);
                        } else {
                            doubleTapPending = true;
                        }
                    }
                    break;

                case DELAY_RESET:
                    //< 仅用于计时，见 ACTION_MOVE
                    break;

            }
        }

    }

    /**
     * Boolean results are ORed or assigned into the value onTouchEvent returns;
     * onSingleTapConfirmed and onLongPress return nothing to report.
     */
    public interface GestureListener {
        boolean onSingleTapUp(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        void onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);

        boolean onDown(MotionEvent downEvent);

        void onLongPress(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onVerticalScroll(MotionEvent e, float distanceY);

        boolean onVerticalScrollEnd(MotionEvent e, float distanceY);
    }

}
