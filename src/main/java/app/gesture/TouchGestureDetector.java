/*
 * Tracks a multi-finger gesture from raw MotionEvents and reports pan, pinch-span and rotation
 * steps to a GestureListener. On every event onTouchEvent computes the centroid and a span of the
 * active pointers, and it resets its reference values whenever the pointer set changes. It sets
 * the moved, spanning and rotating flags as their thresholds are crossed. When the first flag is
 * set, canStart decides whether the gesture becomes active; after that, ACTION_MOVE events that
 * change a value call onGestureMove, and the getters expose the latest step. Events with fewer
 * than two pointers end the gesture through finishGesture.
 */
package app.gesture;

import android.os.SystemClock;
import android.view.MotionEvent;

public class TouchGestureDetector {
    private GestureListener listener;
    private float downCentroidX;
    private float downCentroidY;
    private boolean gestureActive;
    private boolean moved;
    private int slop;
    private int minSpan;
    private int rotateSlop;
    private float prevCentroidX;
    private float prevCentroidY;
    private float lastDeltaX;
    private float lastDeltaY;
    private float currSpan;
    private float prevSpan;
    private float baseSpan;
    private boolean spanning;
    private float currDeltaX;
    private float currDeltaY;
    private float prevDeltaX;
    private float prevDeltaY;
    private float lastAngle;
    private boolean rotating;
    private long eventTime;
    private float startX0;
    private float startY0;
    private float startX1;
    private float startY1;
    private float prevX0;
    private float prevY0;
    private float prevX1;
    private float prevY1;
    private int minTouchSize;
    private float maxTouchMajor;
    private float minTouchMajor;
    /**
     * Smoothed contact size; samples below minTouchSize are raised to it. Half of it pads each
     * pointer's offset from the centroid, so two pointers at the same spot still give a nonzero
     * span.
     */
    private float avgTouchMajor;
    private long lastEventTime;
    /**
     * Sign (-1, 0 or 1) of the last sample's difference from avgTouchMajor; a change of sign
     * restarts the 128 ms timer in updateTouchMajor.
     */
    private int touchState;
    private int touchSlopSq;

    public TouchGestureDetector(DensityConfig densityConfig, GestureListener gestureListener) {
        this.listener = gestureListener;
        this.slop = densityConfig.getTouchSlop();
        // While rotating, the span must change by four times the usual slop before spanning
        // starts.
        this.rotateSlop = this.slop * 4;
        this.minTouchSize = densityConfig.getMinTouchSize();
        this.minSpan = densityConfig.getPanSlop();
        // touchSlopSq is compared with squared centroid travel: at density 2.0 gap is 16, so the
        // centroid must move more than 32 px before a pan counts.
        int touchSlop = densityConfig.getGap() * 2;
        this.touchSlopSq = touchSlop * touchSlop;
    }

    /**
     * lastEventTime 0 makes the next updateTouchMajor take its timeout path, which rebuilds the
     * average from that event alone.
     */
    private void resetTouchState() {
        this.maxTouchMajor = Float.NaN;
        this.minTouchMajor = Float.NaN;
        this.avgTouchMajor = Float.NaN;
        this.touchState = 0;
        this.lastEventTime = 0;
    }

    /**
     * Folds every current and historical touch-major sample of all pointers into a running max and
     * min. Whenever a sample's sign against the average differs from touchState, or stays at zero,
     * the timer restarts. Only after 128 ms with no such change is the average rebuilt.
     */
    private void updateTouchMajor(MotionEvent motionEvent) {
        long uptime = SystemClock.uptimeMillis();
        float sum = 0.0f;
        int count = 0;
        int pointerCount = motionEvent.getPointerCount();
        boolean isTimeout = uptime - this.lastEventTime >= 128;
        for (int i = 0; i < pointerCount; ++i) {
            boolean hasAvg = !Float.isNaN(this.avgTouchMajor);
            int historySize = motionEvent.getHistorySize();
            int totalSamples = historySize + 1;
            for (int j = 0; j < totalSamples; ++j) {
                float touchMajor;
                if (j < historySize) {
                    touchMajor = motionEvent.getHistoricalTouchMajor(i, j);
                } else {
                    touchMajor = motionEvent.getTouchMajor(i);
                }
                if (touchMajor < (float)this.minTouchSize) {
                    touchMajor = (float)this.minTouchSize;
                }
                sum += touchMajor;
                if (Float.isNaN(this.maxTouchMajor) || touchMajor > this.maxTouchMajor) {
                    this.maxTouchMajor = touchMajor;
                }
                if (Float.isNaN(this.minTouchMajor) || touchMajor < this.minTouchMajor) {
                    this.minTouchMajor = touchMajor;
                }
                // Before an average exists, no sample can restart the timer, so the first call
                // after resetTouchState sets the average on the timeout path.
                if (hasAvg) {
                    int direction = (int)Math.signum(touchMajor - this.avgTouchMajor);
                    if (direction != this.touchState || (direction == 0 && this.touchState == 0)) {
                        this.touchState = direction;
                        long sampleTime = j < historySize ? motionEvent.getHistoricalEventTime(j) : motionEvent.getEventTime();
                        isTimeout = false;
                        this.lastEventTime = sampleTime;
                    }
                }
            }
            count += totalSamples;
        }

        float avg = sum / (float)count;
        if (isTimeout) {
            // The new average is the mean of max, min and this event's average, and max and min
            // move halfway toward it: max 80, min 48 and event average 56 give 61.33, with max
            // 70.67 and min 54.67.
            float avgRange = (this.maxTouchMajor + this.minTouchMajor + avg) / 3.0f;
            this.maxTouchMajor = (this.maxTouchMajor + avgRange) / 2.0f;
            this.minTouchMajor = (this.minTouchMajor + avgRange) / 2.0f;
            this.avgTouchMajor = avgRange;
            this.touchState = 0;
            this.lastEventTime = motionEvent.getEventTime();
        }
    }

    public void finishGesture() {
        // Only an active gesture is ended; the flags are cleared here so the next gesture must
        // cross its thresholds again.
        if (this.gestureActive) {
            this.listener.onGestureEnd(this);
            this.gestureActive = false;
            this.spanning = false;
            this.rotating = false;
            this.moved = false;
        }
    }

    public long getEventTime() {
        return this.eventTime;
    }

    public float getCentroidY() {
        return this.prevCentroidY;
    }

    public float getPanDeltaX() {
        // Pan deltas are previous centroid minus current, so moving the fingers right gives a
        // negative X.
        return this.moved ? this.lastDeltaX : 0.0f;
    }

    public boolean isRotating() {
        return this.rotating;
    }

    public boolean isGestureActive() {
        return this.gestureActive;
    }

    public float getPanDeltaY() {
        return this.moved ? this.lastDeltaY : 0.0f;
    }


    public float getRotationAngle() {
        return this.rotating ? this.lastAngle : 0.0f;
    }

    public float getCentroidX() {
        return this.prevCentroidX;
    }

    public float getSpanRatio() {
        // Ratio of the latest span to the one before it, or 1 when not spanning; spans of 200 then
        // 220 px give 1.1.
        return (this.spanning && this.prevSpan > 0.0f) ? this.currSpan / this.prevSpan : 1.0f;
    }

    public boolean onTouchEvent(MotionEvent event) {
        this.eventTime = event.getEventTime();

        int actionMasked = event.getActionMasked();
        int pointerCount = event.getPointerCount();

        // Any event with fewer than two pointers is handled like UP or CANCEL, so a single
        // remaining finger ends the gesture and nothing else is computed.
        boolean isUpOrCancel = (actionMasked == MotionEvent.ACTION_UP)
                || (actionMasked == MotionEvent.ACTION_CANCEL)
                || (pointerCount < 2);

        boolean isDown = (actionMasked == MotionEvent.ACTION_DOWN);

        if (isDown || isUpOrCancel) {
            finishGesture();
            if (isUpOrCancel) {
                // Contact-size statistics are discarded only here, so they carry across pointer
                // changes within one touch.
                resetTouchState();
                return true;
            }
        }

        boolean isPointerUp = (actionMasked == MotionEvent.ACTION_POINTER_UP);

        // The set of pointers changed, so the reference values start over
        boolean pointersChanged = isDown
                || (actionMasked == MotionEvent.ACTION_POINTER_DOWN)
                || isPointerUp;

        // On ACTION_POINTER_UP the lifting pointer still appears in the event, so it is left out
        // of centroid and span and the divisor drops by one; with fingers at x 0, 100 and 200 and
        // the last one lifting, the centroid x is 50.
        int excludedIndex = isPointerUp ? event.getActionIndex() : -1;
        int activeCount = isPointerUp ? pointerCount - 1 : pointerCount;

        float sumX = 0.0f;
        float sumY = 0.0f;

        for (int i = 0; i < pointerCount; ++i) {
            if (excludedIndex != i) {
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
        }

        float centroidX = sumX / activeCount;
        float centroidY = sumY / activeCount;

        updateTouchMajor(event);

        float totalDevX = 0.0f;
        float totalDevY = 0.0f;

        for (int i = 0; i < pointerCount; ++i) {
            if (excludedIndex != i) {
                float touchMajorHalf = avgTouchMajor / 2.0f;
                float dx = Math.abs(event.getX(i) - centroidX);
                float dy = Math.abs(event.getY(i) - centroidY);
                totalDevX += dx + touchMajorHalf;
                totalDevY += dy + touchMajorHalf;
            }
        }

        float avgDevX = totalDevX / activeCount;
        float avgDevY = totalDevY / activeCount;

        boolean shouldNotify = false;

        if (pointersChanged) {
            downCentroidX = centroidX;
            downCentroidY = centroidY;
            prevCentroidX = centroidX;
            prevCentroidY = centroidY;
        } else if (!moved) {
            // Before the pan starts, travel is measured from the centroid where the pointer set
            // last changed, truncated to whole pixels. prevCentroid still follows each event, so
            // the first reported delta is a single step.
            int dx = (int)(centroidX - downCentroidX);
            int dy = (int)(centroidY - downCentroidY);
            if (dx * dx + dy * dy > touchSlopSq) {
                moved = true;
            }
            prevCentroidX = centroidX;
            prevCentroidY = centroidY;
        } else {
            float deltaX = prevCentroidX - centroidX;
            float deltaY = prevCentroidY - centroidY;
            // Changes under 1 px leave prevCentroid in place, so slow drift builds up until it
            // reaches a pixel.
            if (Math.abs(deltaX) >= 1.0f || Math.abs(deltaY) >= 1.0f) {
                lastDeltaX = deltaX;
                lastDeltaY = deltaY;
                prevCentroidX = centroidX;
                prevCentroidY = centroidY;
                shouldNotify = true;
            }
        }

        // Span is the diagonal of twice the mean padded offset per axis: two fingers 200 px apart
        // horizontally with avgTouchMajor 48 give spanX 248, spanY 48 and span ≈ 252.6.
        float spanX = avgDevX * 2.0f;
        float spanY = avgDevY * 2.0f;
        float span = (float) Math.sqrt(spanX * spanX + spanY * spanY);

        if (pointersChanged) {
            baseSpan = span;
            currSpan = span;
            prevSpan = span;
        } else if (!spanning) {
            // Spanning starts only when the span is at least minSpan and differs from baseSpan by
            // more than the threshold. Setting current and previous to the same span makes the
            // first ratio 1.
            int threshold = rotating ? rotateSlop : slop;
            if (span >= minSpan && Math.abs(span - baseSpan) > threshold) {
                currDeltaX = spanX;
                prevDeltaX = spanX;
                currDeltaY = spanY;
                prevDeltaY = spanY;
                currSpan = span;
                prevSpan = span;
                spanning = true;
            }
        } else if (Math.abs(currSpan - span) > 1.0f) {
            prevDeltaX = currDeltaX;
            prevDeltaY = currDeltaY;
            prevSpan = currSpan;
            currDeltaX = spanX;
            currDeltaY = spanY;
            currSpan = span;
            shouldNotify = true;
        }

        // The first two pointers that stay down drive rotation, and any further pointers are ignored here.
        boolean skipLifting = pointerCount > 2;
        int i0 = (skipLifting && excludedIndex == 0) ? 1 : 0;
        // With three pointers and index 1 lifting, i0 is 0 and i1 is 2; with exactly two pointers
        // the pair is 0 and 1 even when one of them is lifting.
        int i1 = (skipLifting && excludedIndex >= 0 && excludedIndex <= 1) ? 2 : 1;
        float x0 = event.getX(i0);
        float y0 = event.getY(i0);
        float x1 = event.getX(i1);
        float y1 = event.getY(i1);

        if (pointersChanged) {
            startX0 = x0;
            startY0 = y0;
            startX1 = x1;
            startY1 = y1;
        } else {
            // Compute current angle delta
            float angleDelta = PointerGeometry.angleDelta(startX0, startY0, startX1, startY1, x0, y0, x1, y1);

            if (!rotating) {
                // Compute appropriate threshold based on whether spanning is active
                float threshold = spanning ? 25.0f : 15.0f;

                // The threshold is 15, or 25 while spanning. On crossing it, the start positions
                // rewind to the positions saved from the previous event and the angle is
                // recomputed, so the first reported angle covers only the last step, not the whole
                // twist. For that reason prev positions are saved on every event.
                if (Math.abs(angleDelta) > threshold && span >= minSpan) {
                    rotating = true;
                    startX0 = prevX0;
                    startY0 = prevY0;
                    startX1 = prevX1;
                    startY1 = prevY1;
                    angleDelta = PointerGeometry.angleDelta(startX0, startY0, startX1, startY1, x0, y0, x1, y1);
                } else {
                    angleDelta = 0.0f; // Reset if not passing
                }
            }

            // After each reported step the start positions move here, so the next angle is
            // measured from this point. lastAngle is taken against these start positions.
            if (Math.abs(angleDelta) > 0.1) {
                // Store current positions as new start
                startX0 = x0;
                startY0 = y0;
                startX1 = x1;
                startY1 = y1;

                // Angle relative to the start positions
                lastAngle = angleDelta;

                shouldNotify = true;
            }
        }

        // Store previous positions
        prevX0 = x0;
        prevY0 = y0;
        prevX1 = x1;
        prevY1 = y1;

        // Handle gesture activation logic
        if (!gestureActive && (spanning || rotating || moved)) {
            // If canStart refuses, all three flags are cleared but the reference values stay, so
            // the next event that crosses a threshold asks again.
            if (listener.canStart(this)) {
                gestureActive = true;
            } else {
                gestureActive = false;
                spanning = false;
                rotating = false;
                moved = false;
            }
        }

        // Notify listener if gesture is active and should update
        if (actionMasked == MotionEvent.ACTION_MOVE && gestureActive && shouldNotify) {
            // Only ACTION_MOVE reports steps; pointer changes only reset the references.
            listener.onGestureMove(this);
        }

        return true;
    }

    /**
     * canStart may veto a gesture when a threshold is first crossed. onGestureMove then receives
     * steps, and onGestureEnd is called when an active gesture ends.
     */
    public interface GestureListener {
        boolean canStart(TouchGestureDetector d);
        void onGestureEnd(TouchGestureDetector d);
        void onGestureMove(TouchGestureDetector d);
    }
}
