/*
 * Turns recent samples of x and y offsets into either a zoom fling or a distance fling when a
 * gesture ends. addSample stores each timestamp with its offsets, and updateFling looks at up to
 * the last five samples. On success only one of getZoomDelta and getDistance is nonzero, and
 * getDuration gives the matching duration. The limits come from map.this_() and map.catch_().
 */
package app.gesture;

import com.naver.maps.map.q_2;

import java.util.ArrayList;
import java.util.List;

public class ZoomFlingTracker {
    private final q_2 map;
    private List<Long> timestamps = new ArrayList<>();
    private List<Float> xDeltas = new ArrayList<>();
    private List<Float> yDeltas = new ArrayList<>();
    private float zoomDelta;
    private float distance;
    private int durationMs;

    public ZoomFlingTracker(q_2 map) {
        this.map = map;
    }

    private float computeSpeedLimit() {
        return (1 + (int)(map.this_() * 800.0f));
    }

    private float computeDistanceLimit() {
        return (1 + (int)(map.catch_() * 150.0f));
    }

    private void clearSamples() {
        this.timestamps.clear();
        this.xDeltas.clear();
        this.yDeltas.clear();
    }

    private boolean isSampleRecent(long now) {
        // True when no samples are stored or the newest is at most 300 ms older than now;
        // addSample drops a stale history before adding.
        return this.timestamps.size() <= 0 || now - this.timestamps.get(this.timestamps.size() - 1) <= 300;
    }

    public int getDuration() {
        return this.durationMs;
    }

    public float getDistance() {
        return this.distance;
    }

    public boolean updateFling(long now) {
        // Both results are cleared first, so a false return leaves them at zero.
        this.zoomDelta = 0.0f;
        this.distance = 0.0f;

        int i = this.timestamps.size();
        if (i < 2) {
            return false;
        }
        if (!isSampleRecent(now)) {
            clearSamples();
            return false;
        }

        int startIdx = Math.max(i - 5, 0);
        // Average interval per sample, using integer division: 40 ms across three samples gives
        // 13; above 50 ms there is no fling.
        long elapsed = (this.timestamps.get(i - 1) - this.timestamps.get(startIdx)) / (i - startIdx);
        if (elapsed > 50) {
            return false;
        }

        float totalX = 0.0f;
        for (int j = i - 1; j >= startIdx; j--) {
            totalX += this.xDeltas.get(j);
        }

        // Example: samples at 0, 20 and 40 ms with x offsets of 10 give totalX 30, timeScale 0.5 /
        // 0.065 ≈ 7.69 and velocityX ≈ 231. avgXSpeed divides by the whole list size, here giving
        // 10, so the zoom path runs with progress capped at 100.
        float timeNorm = elapsed / 200.0f;
        float timeScale = 0.5f / Math.max(timeNorm, 0.01f);
        float velocityX = totalX * timeScale;
        float avgXSpeed = Math.abs(totalX / i);
        float speedFactor;
        float progress;
        float baseSpeed;

        if (avgXSpeed > 5.0f && Math.abs(velocityX) > 1.0f) {
            // Zoom fling path
            progress = Math.min(100.0f, Math.abs(velocityX));
            // baseSpeed is progress over half the speed limit; zoomDelta is totalX times timeScale
            // times half of that, and the duration is baseSpeed times 1000.
            baseSpeed = Math.abs((velocityX > 0.0f ? 1 : -1) * progress) / (computeSpeedLimit() * 0.5f);
            speedFactor = baseSpeed / 2.0f;
            this.zoomDelta = totalX * (timeScale * speedFactor);
            baseSpeed *= 1000.0f;
        } else {
            // Distance fling path
            float yResidual = 0.0f;
            for (int j = i - 1; j >= startIdx; j--) {
                yResidual += this.yDeltas.get(j);
            }

            float velocityY = yResidual * timeScale;
            // The negated test also rejects a NaN velocity.
            if (!(Math.abs(velocityY) >= 1.0f)) {
                return false;
            }

            // The distance path caps the velocity magnitude at 7 and the duration at 700.
            progress = (velocityY > 0.0f ? 1 : -1) * Math.min(7.0f, Math.abs(velocityY));
            baseSpeed = Math.abs(progress) / (computeDistanceLimit() * 0.5f);
            speedFactor = baseSpeed / 2.0f;
            this.distance = progress * speedFactor;
            baseSpeed = Math.min(700.0f, 1000.0f * baseSpeed);
        }

        this.durationMs = (int) baseSpeed;
        return true;
    }

    public void addSample(long timestamp, float xOffset, float yOffset) {
        if (!isSampleRecent(timestamp)) {
            clearSamples();
        }
        this.timestamps.add(timestamp);
        this.xDeltas.add(xOffset);
        this.yDeltas.add(yOffset);
    }

    public float getZoomDelta() {
        return this.zoomDelta;
    }
}
