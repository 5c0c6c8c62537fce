/*
 * Estimates a fling velocity and duration for a pan from recent touch samples. Callers feed
 * timestamped positions through addSample, call updateFling when the pan ends, and on a true
 * result read getDecayedVelocity and getFlingDurationMs. Speed is normalized against a limit
 * derived from map.break_().
 */
package app.gesture;

import android.graphics.PointF;

import com.naver.maps.map.q_2;

import java.util.ArrayList;
import java.util.List;

public class PanVelocityTracker {
    private final q_2 map;
    private List<Long> timestamps = new ArrayList<>();
    private List<PointF> positions = new ArrayList<>();

    private PointF velocity;
    private int flingDurationMs;

    public PanVelocityTracker(q_2 map) {
        this.map = map;
    }

    private double lengthSquared(PointF point) {
        return (point.x * point.x + point.y * point.y);
    }

    private float length(PointF point) {
        return (float)Math.sqrt(lengthSquared(point));
    }

    private float computeMaxVelocity() {
        // Returns 100 plus map.break_() scaled by 50000 and truncated; a reading of 0.018 gives
        // 100 + 900 = 1000.
        return 100 + (int)(map.break_() * 50000.0F);
    }

    /**
     * True when no samples are stored or the newest one is at most 300 ms older than time; a
     * longer pause makes the history stale and it is dropped.
     */
    private boolean isSampleRecent(long time) {
        int i = this.timestamps.size();
        return i <= 0 || time - this.timestamps.get(i - 1) <= 300;
    }
    private void clearSamples() {
        this.timestamps.clear();
        this.positions.clear();
    }

    /**
     * Only downward velocity (y > 0) with decayFactor above 3 is reduced, by dividing both
     * components by (decayFactor + 20) / 20, so a factor of 10 divides by 1.5. The stored vector
     * itself is changed and returned.
     */
    public PointF getDecayedVelocity(float decayFactor) {
        if (this.velocity.y > 0.0f && decayFactor > 3.0f) {
            float divisor = (decayFactor + 20.0f) / 20.0f;
            this.velocity.x /= divisor;
            this.velocity.y /= divisor;
        }
        return this.velocity;
    }

    public int getFlingDurationMs() {
        return this.flingDurationMs;
    }

    public void addSample(long eventTime, PointF position) {
        if (!isSampleRecent(eventTime)) {
            clearSamples();
        }
        this.timestamps.add(eventTime);
        this.positions.add(position);
    }

    public boolean updateFling(long uptime) {
        int i = this.timestamps.size();
        if (i < 2) {
            return false;
        }

        if (!isSampleRecent(uptime)) {
            clearSamples();
            return false;
        }

        // Uses at most the last five samples. The average interval is the span divided by the
        // sample count, so samples at 0, 16, 32, 48 and 64 ms give 64 / 5 = 12 ms; anything above
        // 50 ms yields no fling.
        int startIdx = Math.max(i - 5, 0);
        long timeSpan = this.timestamps.get(i - 1) - this.timestamps.get(startIdx);
        int sliceLen = i - startIdx;

        if ((timeSpan / sliceLen) > 50) {
            return false;
        }

        PointF end = this.positions.get(i - 1);
        PointF start = this.positions.get(startIdx);
        PointF delta = new PointF(end.x - start.x, end.y - start.y);

        if (lengthSquared(delta) < 2.0d) {
            return false;
        }

        // Time is floored at 0.05 s. With the samples above and a 100 px straight drag down,
        // scaledTime = 0.5 / 0.064 = 7.81 and speed = 781 (capped at 4500). With a limit of 1000,
        // normSpeed is 1.56 and velocity is delta times 7.81 * 0.78 ≈ 6.1, giving (0, 610) and a
        // duration of 1562 ms.
        float timeSec = Math.max(timeSpan / 1000.0f, 0.05f);
        float distance = length(delta);
        float scaledTime = 0.5f / timeSec;
        float calcSpeed = Math.min(distance * scaledTime, 4500.0f);
        float normSpeed = calcSpeed / (computeMaxVelocity() * 0.5f);
        float speedScale = normSpeed / 2.0f;

        this.velocity = new PointF(
                delta.x * (scaledTime * speedScale),
                delta.y * (scaledTime * speedScale)
        );
        this.flingDurationMs = (int)(normSpeed * 1000.0f);
        return true;
    }
}
