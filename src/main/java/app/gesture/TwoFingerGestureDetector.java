/*
 * Recognizes two things made with two fingers: a quick tap, and a vertical drag of both fingers
 * together, which is reported as a pan through PanListener. onTouchEvent dispatches on the masked
 * action: ACTION_POINTER_DOWN records the start, ACTION_MOVE checks tap movement and runs
 * handleMove, ACTION_POINTER_UP reports whether the tap held, and other actions clear state. It
 * keeps MotionEvent copies of the tap start and the previous move, recycling a copy before
 * replacing or dropping it. Taps need a BoundsChecker and pans need a PanListener.
 */
package app.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TwoFingerGestureDetector {
    private final int maxVerticalDrift;
    private final int pivotThreshold;
    private final int maxMoveSq;
    private final int minSpanSq;
    private final int panScale;
    private float startCentroidX;
    private PanListener listener;
    private long eventTime;
    private float startCentroidY;
    private float lastAvgDx = 0.0f;
    private float lastAvgDy = 0.0f;
    private float accumulatedPan = 0.0f;
    private boolean panning;
    private MotionEvent lastEvent;
    private MotionEvent startEvent;
    private BoundsChecker metrics;
    private boolean pointerDown;
    private boolean hasStart;
    private long startTime;

    public TwoFingerGestureDetector(DensityConfig densityConfig) {
        // At density 2.0, pivotThreshold and panScale are 4 px, maxMoveSq is 8² = 64, minSpanSq is
        // 54² and maxVerticalDrift is 300 px.
        this.pivotThreshold = densityConfig.getMinDelta();
        int smallInset = densityConfig.getSmallInset();
        this.maxMoveSq = smallInset * smallInset;
        this.maxVerticalDrift = densityConfig.getMaxRange();
        int panSlop = densityConfig.getPanSlop();
        this.minSpanSq = panSlop * panSlop;
        this.panScale = densityConfig.getTinySpacing();
    }

    private boolean isTracking() {
        return this.listener != null && this.pointerDown;
    }

    private void resetState() {
        // A pan begun with startPan is closed with endPan before the stored move is dropped.
        if (this.panning) {
            this.listener.endPan();
        }
        this.lastAvgDy = 0.0f;
        this.lastAvgDx = 0.0f;
        this.panning = false;
        this.accumulatedPan = 0.0f;
        if (this.lastEvent != null) {
            this.lastEvent.recycle();
        }
        this.lastEvent = null;
    }

    private boolean handleMove(MotionEvent event) {
        if (!isTracking()) return false;
        if (event.getPointerCount() != 2) return false;

        float x0 = event.getX(0), y0 = event.getY(0);
        float x1 = event.getX(1), y1 = event.getY(1);

        // Check angle between finger pair and horizontal axis (0,0)-(x1,0)
        float angle = PointerGeometry.angleDelta(x0, y0, x1, y1, 0, 0, x1, 0);
        // After values below -180 are wrapped by adding 360, the pair's angle must be within ±45.
        // The fingers must also differ in height by no more than maxVerticalDrift and be at least
        // panSlop apart; otherwise the event is ignored and lastEvent is not updated.
        if (angle < -180.0f) angle += 360.0f;
        if (Math.abs(angle) > 45.0f) return false;

        if (Math.abs(y0 - y1) > maxVerticalDrift) return false;

        float r2 = distanceSquared(x0, y0, x1, y1);
        if (r2 < this.minSpanSq) return false;

        float prevAvgDy = this.lastAvgDy;
        float prevAvgDx = this.lastAvgDx;

        // The first accepted move only stores a copy to diff later moves against.
        if (this.lastEvent == null) {
            this.lastEvent = MotionEvent.obtain(event);
            return false;
        }
        // Deltas are previous minus current, so both fingers moving up give positive dy.
        float dy0 = this.lastEvent.getY(0) - y0;
        float dy1 = this.lastEvent.getY(1) - y1;
        float dx0 = this.lastEvent.getX(0) - x0;
        float dx1 = this.lastEvent.getX(1) - x1;

        float avgDy = (dy0 + dy1) / 2.0f;
        float avgDx = (dx0 + dx1) / 2.0f;

        if (this.lastEvent != null) {
            this.lastEvent.recycle();
        }
        this.lastEvent = MotionEvent.obtain(event);
        this.lastAvgDy = avgDy;
        this.lastAvgDx = avgDx;

        // Horizontal motion of both fingers must match the sign of the previous average dx, with
        // zero counting as either, before vertical motion counts.
        if ((prevAvgDx >= 0f && dx0 >= 0f && dx1 >= 0f) ||
                (prevAvgDx <= 0f && dx0 <= 0f && dx1 <= 0f)) {

            if (!this.panning) {
                // Vertical steps add up only while both fingers keep the sign of the previous
                // average dy, which is 0 after a reset, so the first step resets the sum. At
                // density 2.0 with 3 px steps up, the sum goes 0, 3, then 6 > 4, and startPan is
                // asked.
                if ((prevAvgDy > 0f && dy0 > 0f && dy1 > 0f) ||
                        (prevAvgDy < 0f && dy0 < 0f && dy1 < 0f)) {
                    this.accumulatedPan += avgDy;
                } else {
                    this.accumulatedPan = 0f;
                }

                if (Math.abs(this.accumulatedPan) > this.pivotThreshold) {
                    this.accumulatedPan = 0f;
                    // The sum is cleared either way; panning takes startPan's answer, so after a
                    // refusal accumulation starts again from zero.
                    this.panning = this.listener.startPan();
                    return this.panning;
                }
            } else if (this.panning) {
                // Each step reports avgDy divided by panScale; at density 2.0 an 8 px move up
                // gives onPan(2).
                this.listener.onPan(avgDy / this.panScale);
                return true;
            }
        }

        return false;
    }

    private boolean isDoubleTap(MotionEvent event) {
        // Succeeds only if a start was saved, the time and movement limits still hold, and the
        // start midpoint passes the BoundsChecker.
        return this.hasStart && !isTapMissed(event) &&
                this.metrics.isWithinBounds(new PointF(this.startCentroidX, this.startCentroidY));
    }

    private void saveLastEvent(MotionEvent event) {
        if (!isTracking()) return;
        resetState();
        this.lastEvent = MotionEvent.obtain(event);
    }

    private float distanceSquared(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return dx * dx + dy * dy;
    }

    private boolean isTapMissed(MotionEvent event) {
        // Only two-pointer events after a saved start can miss. More than 500 ms since the start
        // misses; otherwise the action-index pointer, which is index 0 for ACTION_MOVE, is
        // compared with the same index in the start event, and squared travel over maxMoveSq
        // misses.
        if (event.getPointerCount() == 2 && this.hasStart) {
            if (event.getEventTime() - this.startEvent.getEventTime() > 500) {
                return true;
            }
            int index = event.getActionIndex();
            float dx = event.getX(index) - this.startEvent.getX(index);
            float dy = event.getY(index) - this.startEvent.getY(index);
            return (dx * dx + dy * dy) > this.maxMoveSq;
        }
        return false;
    }

    private void saveStartEvent(MotionEvent event) {
        // A start is saved only when a BoundsChecker is set, a second finger is down, and it
        // landed within 500 ms of ACTION_DOWN.
        if (!isTapWindowOpen(event)) return;
        this.hasStart = true;
        if (this.startEvent != null) {
            this.startEvent.recycle();
        }
        this.startEvent = MotionEvent.obtain(event);
    }

    private void clearTapState() {
        if (this.startEvent != null) {
            this.startEvent.recycle();
        }
        this.startEvent = null;
        this.hasStart = false;
    }

    private boolean isTapWindowOpen(MotionEvent event) {
        return this.metrics != null && this.pointerDown &&
                (event.getEventTime() - this.startTime < 500);
    }

    public void setMetrics(BoundsChecker checker) {
        this.metrics = checker;
    }

    public void setListener(PanListener listener) {
        this.listener = listener;
    }

    public boolean isPanning() {
        return this.panning;
    }

    public boolean onTouchEvent(MotionEvent event) {
        this.eventTime = event.getEventTime();
        boolean consumed = false;

        // Action values are MotionEvent constants: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL, 5 POINTER_DOWN,
        // 6 POINTER_UP; UP shares the default branch.
        switch (event.getActionMasked()) {
            case 3:
                clearTapState();
                resetState();
                this.pointerDown = false;
                break;
            case 0:
                clearTapState();
                resetState();
                // DOWN leaves pointerDown unchanged and opens the 500 ms tap window.
                this.startTime = this.eventTime;
                break;
            case 1:
            default:
                clearTapState();
                resetState();
                this.pointerDown = false;
                break;
            case 2:
                if (isTapMissed(event)) {
                    clearTapState();
                }
                consumed |= handleMove(event);
                break;
            case 5:
                this.pointerDown = true;
                // The tap location is the midpoint of pointers 0 and 1 at the moment a finger goes
                // down.
                this.startCentroidX = (event.getX(1) + event.getX(0)) / 2.0f;
                this.startCentroidY = (event.getY(1) + event.getY(0)) / 2.0f;
                saveStartEvent(event);
                saveLastEvent(event);
                break;
            case 6:
                // A held tap is the only way this branch consumes the event; pan state stays until
                // the next reset.
                consumed |= isDoubleTap(event);
                clearTapState();
                this.pointerDown = false;
                break;
        }

        return consumed;
    }

    public interface BoundsChecker {
        boolean isWithinBounds(PointF point);
    }

    public interface PanListener {
        boolean startPan();
        void onPan(float deltaY);
        void endPan();
    }
}
