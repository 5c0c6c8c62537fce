/*
 * Immutable request for location updates that holds a Mapbox LocationEngineRequest built once from
 * a LocationRequestBuilder; every getter, plus equals and hashCode, delegates to that wrapped
 * request, so two instances are equal exactly when their wrapped requests are.
 */
package app.location.compat;

import com.mapbox.common.location.compat.LocationEngineRequest;

import java.util.Objects;

public class LocationRequest2 {
    private final LocationEngineRequest request;

    private LocationRequest2(LocationRequestBuilder builder) {
        // Interval goes to the Mapbox builder's constructor and the other four values go through
        // its setters.
        request = new LocationEngineRequest.Builder(builder.interval)
                .setPriority(builder.priority)
                .setDisplacement(builder.displacement)
                .setMaxWaitTime(builder.maxWaitTime)
                .setFastestInterval(builder.fastestInterval)
                .build();
    }

    public float getDisplacement() {
        return request.getDisplacement();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocationRequest2 that = (LocationRequest2) o;
        return Objects.equals(request, that.request);
    }

    public long getInterval() {
        return request.getInterval();
    }

    @Override
    public int hashCode() {
        return Objects.hash(request);
    }

    public long getFastestInterval() {
        return request.getFastestInterval();
    }

    public long getMaxWaitTime() {
        return request.getMaxWaitTime();
    }

    public int getPriority() {
        return request.getPriority();
    }

    public static final class LocationRequestBuilder {
        private final long interval;

        private int priority;
        private float displacement;
        private long maxWaitTime;
        private long fastestInterval;

        /**
         * Interval is the only required value; priority, displacement, max wait time and fastest
         * interval start at zero, and displacement and max wait time stay zero because this
         * builder has setters only for the other two.
         */
        public LocationRequestBuilder(long interval) {
            this.interval = interval;
            this.priority = 0;
            this.displacement = 0.0F;
            this.maxWaitTime = 0L;
            this.fastestInterval = 0L;
        }

        public LocationRequest2 build() {
            return new LocationRequest2(this);
        }

        public LocationRequest2.LocationRequestBuilder setFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        public LocationRequest2.LocationRequestBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }
    }
}
