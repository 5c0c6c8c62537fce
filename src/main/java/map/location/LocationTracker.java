/*
 * Feeds the map's LocationSource listener with device positions from the fused location provider,
 * with the bearing replaced by a compass heading computed from the accelerometer and magnetometer.
 * activate stores the listener and then does one of two things: it starts updates at once when a
 * location permission is held, or it asks the host to request permissions with this tracker's
 * request code. The host must forward that result to onRequestPermissionsResult, which starts
 * updates if the listener is still set. New fixes and bearing changes both end in notifyLocation,
 * which applies the current bearing to the last fix before passing it on. deactivate stops
 * everything and drops the listener.
 */
package map.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.naver.maps.map.LocationSource;

import java.lang.ref.WeakReference;

public class LocationTracker implements LocationSource {

    /** 탐색에 필요한 위치 권한 목록 */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The host is held only weakly, so the tracker does not keep a finished Activity alive. A
     * cleared reference is treated as having no context, which makes the permission check fail and
     * makes starting and stopping return without effect.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<Fragment> fragmentRef;

    /** 위치 권한 요청 결과를 구분하기 위한 요청 코드 */
    private final int requestCode;

    /** 위치 변화를 받는 리스너 */
    private LocationSource.OnLocationChangedListener listener;

    /** FusedLocationProviderClient를 통해 수신된 최신 위치 */
    private Location lastLocation;

    /** 가속도계·자기장 센서를 이용하여 방위를 계산하고 알림을 담당하는 리스너 */
    private final OrientationListener orientationListener = new OrientationListener(this);

    /** 계산된 방위(Bearing, 도) */
    private float bearing = Float.NaN;

    /** FusedLocationProviderClient 콜백 */
    private final LocationResultCallback locationCallback = new LocationResultCallback(this);

    /** 위치 업데이트가 시작되어 있는지 여부 */
    private boolean sensorsRegistered;

    /** 방위 계산에 센서를 사용할지 여부 */
    private boolean useSensors = true;

    public LocationTracker(Activity activity, int requestCode) {
        activityRef = new WeakReference<>(activity);
        fragmentRef = null;
        this.requestCode = requestCode;
    }

    /**
     * 위치 권한이 허용됐는지 확인한다 (정확한 위치 권한 또는 대략적 위치 권한).
     * Context는 권한 확인에만 사용하며 참조를 보관하지 않는다.
     */
    private boolean hasPermissions() {
        Context context = getContext();
        // With the host gone there is nothing to check against, so no permission is reported.
        if (context == null) {
            return false;
        }
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 위치 추적에 필요한 모든 API를 활성화하고 위치 업데이트를 시작한다.
     * 이 메서드는 권한 보유 여부를 확인한 후에만 호출되어야 한다.
     */
    private void startUpdates() {
        Context context = getContext();
        // Returning here leaves sensorsRegistered false, so the next activate or permission result
        // tries again.
        if (context == null) {
            return;
        }
        // This only starts connecting; fused updates begin once the GoogleApiClient reports
        // onConnected.
        locationCallback.requestUpdates(context);
        if (useSensors) {
            orientationListener.registerSensors(context);
        }
        // Set even when useSensors is false, because the flag records that location updates are
        // running. activate, deactivate and onRequestPermissionsResult use it to avoid starting or
        // stopping twice.
        sensorsRegistered = true;
    }

    /**
     * 진행 중인 모든 위치 및 방향 업데이트를 중단한다.
     */
    private void stopUpdates() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        locationCallback.removeUpdates(context);
        if (useSensors) {
            orientationListener.unregisterSensors(context);
            // Resetting to NaN lets the first heading after a restart pass the 2-degree filter in
            // updateBearing unconditionally.
            bearing = Float.NaN;
        }
        sensorsRegistered = false;
    }

    /**
     * FusedLocationProviderClient로부터 새 위치가 수신됐을 때 호출됩니다.
     * 최신 위치를 갱신하고 등록된 리스너에 통보합니다.
     */
    private void updateLocation(Location location) {
        // The listener receives this same Location instance on every notification until a new fix
        // replaces it; notifyLocation writes the bearing into it in place.
        lastLocation = location;
        notifyLocation();
    }

    /**
     * 계산된 방향을 저장하고 등록된 리스너에 통보합니다.
     */
    private void updateBearing(float bearing) {
        // 방위각의 센서 노이즈를 방지하기 위해 2도 이상 차이가 나는 경우에만 업데이트
        if (Float.isNaN(this.bearing) || Math.abs(this.bearing - bearing) >= 2.0) {
            // Example: stored 90.0 with incoming 91.5 differs by 1.5 and is dropped, while 92.0
            // differs by 2.0 and is stored and sent. Values come from toDegrees of atan2, so they
            // lie between -180 and 180. Headings on either side of ±180 differ by nearly 360 and
            // always pass.
            this.bearing = bearing;
            notifyLocation();
        }
    }

    /**
     * 등록된 리스너에 마지막으로 알려진 위치를 알린다.
     * 새 위치가 있거나 방향이 업데이트되었을 때 호출된다.
     */
    private void notifyLocation() {
        // Nothing is sent until a listener and a first fix both exist. A bearing computed before
        // the first fix is only stored, and it is applied when that fix arrives.
        if (listener != null && lastLocation != null) {
            if (!Float.isNaN(bearing)) {
                // NaN means the sensors are off or have not produced a heading yet, so the fix
                // keeps whatever bearing it already carries.
                lastLocation.setBearing(bearing);
            }
            listener.onLocationChanged(lastLocation);
        }
    }

    /**
     * Activity 또는 Fragment로부터 애플리케이션 컨텍스트를 반환합니다.
     */
    @Nullable
    private Context getContext() {
        Context context;
        if (fragmentRef != null) {
            Fragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // The fragment's protected_() result serves as the context; a null result is handled
            // below.
            context = fragment.protected_();
        } else if (activityRef != null) {
            context = activityRef.get();
        } else {
            return null;
        }
        if (context == null) {
            return null;
        }
        // The application context is returned so that GoogleApiClient, the fused client and
        // SensorManager are never handed the Activity itself.
        return context.getApplicationContext();
    }

    // region - LocationSource 구현
    @Override
    public void activate(@NonNull LocationSource.OnLocationChangedListener listener) {
        // The listener is replaced on every call. If updates are already running, only the
        // recipient changes.
        this.listener = listener;
        if (!sensorsRegistered) {
            // Either starts updates now or triggers a permission request, whose result arrives
            // later through onRequestPermissionsResult.
            permissionCheckTask.run();
        }
    }

    @Override
    public void deactivate() {
        // Skipped when nothing was started, for example while a permission request is still
        // pending.
        if (sensorsRegistered) {
            stopUpdates();
        }
        listener = null;
    }
    // endregion

    /**
     * The host passes on its permission results here. A granted result for this source's request
     * starts the updates that activate asked for. Returns whether the result was this source's.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != this.requestCode) {
            return false;
        }
        // grantResults is not read; the permissions are checked again directly. The listener test
        // ignores results that arrive after deactivate, and the sensorsRegistered test prevents a
        // second registration. A denied result still returns true and leaves the tracker idle
        // until the next activate.
        if (listener != null && !sensorsRegistered && hasPermissions()) {
            startUpdates();
        }
        return true;
    }

    /** 권한 확인 후 위치 업데이트 및 센서 등록을 담당하는 Runnable */
    private final Runnable permissionCheckTask = new Runnable() {
        @Override
        public void run() {
            if (hasPermissions()) {
                startUpdates();
            } else if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
            } else if (fragmentRef != null) {
                Fragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.requestPermissions(PERMISSIONS, requestCode);
            }
        }
    };

    /** FusedLocationProviderClient를 통해 위치 업데이트를 수신하는 콜백 */
    private static class LocationResultCallback extends LocationCallback {
        private final LocationTracker tracker;

        /** 현재 연결 중이거나 연결된 클라이언트 */
        private GoogleApiClient apiClient;

        private LocationResultCallback(LocationTracker tracker) {
            super();
            this.tracker = tracker;
        }

        /**
         * FusedLocationProviderClient의 위치 업데이트를 요청한다.
         * 이 메서드는 권한 확인 후에만 호출되어야 한다.
         */
        @SuppressLint("MissingPermission")
        private void requestUpdates(Context context) {
            // A new client is built on every call, and the fused request is made only from
            // onConnected, after the connection completes.
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int i) {}

                        @Override
                        @SuppressLint("MissingPermission")
                        public void onConnected(@Nullable Bundle bundle) {
                            // removeUpdates clears apiClient, so a connection that completes after
                            // stopping does not start updates again.
                            if (apiClient == null) {
                                return;
                            }
                            LocationRequest highPriority = new LocationRequest();
                            highPriority.continue_(100);
                            highPriority.private_(1000);
                            highPriority.package_(1000);
                            // The callback registered is this object, so fixes come back through
                            // onLocationResult. The captured context is the application context
                            // from getContext.
                            LocationServices.getFusedLocationProviderClient(context)
                                    .requestLocationUpdates(highPriority, LocationResultCallback.this, null);
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }

        private void removeUpdates(Context context) {
            if (apiClient != null) {
                apiClient.disconnect();
                apiClient = null;
            }
            // Removal from the fused client runs even when apiClient was already null.
            LocationServices.getFusedLocationProviderClient(context)
                    .removeLocationUpdates(this);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the most recent location in the result is forwarded; earlier fixes in the same
            // result are dropped.
            tracker.updateLocation(locationResult.getLastLocation());
        }
    }

    /** 가속도계와 자기장 센서를 통해 방향(방위각)을 계산하는 리스너 */
    private static class OrientationListener implements SensorEventListener {
        private final LocationTracker tracker;

        /** 최근 40개 센서 값을 보관하여 이동 평균으로 방위각을 부드럽게 한다 */
        private static class HeadingSmoother {
            /**
             * Headings are stored as cosine and sine, not as raw angles, so that the mean wraps
             * correctly. Take π−0.1 and −π+0.1 radians: their cosines are both about −0.995 and
             * their sines about ±0.0998. atan2 of the means gives π, whereas averaging the angles
             * themselves would give 0.
             */
            private final double[] cosBuffer = new double[HISTORY_SIZE];
            private final double[] sinBuffer = new double[HISTORY_SIZE];
            /**
             * count is how many slots hold data, at most 40, and index is the next slot to
             * overwrite in the circular buffer.
             */
            private int count = 0;
            private int index = 0;
            private static final int HISTORY_SIZE = 40;
            /**
             * 단순 이동 평균을 사용하여 센서 노이즈를 완화한다.
             */
            private double smoothAngle(float heading) {
                cosBuffer[this.index] = Math.cos(heading);
                sinBuffer[this.index] = Math.sin(heading);
                this.index += 1;
                if (this.index == HISTORY_SIZE) {
                    this.index = 0;
                }
                if (this.count < HISTORY_SIZE) {
                    this.count += 1;
                }
                double avgCos = 0, avgSin = 0;
                // index starts at 0 and count stops at 40, so slots 0 to count−1 are exactly the
                // filled ones. The average therefore covers 1 sample after the first call and 40
                // once the buffer is full. The result is in radians, between −π and π.
                for (int i = 0; i < this.count; i++) {
                    avgCos += cosBuffer[i];
                    avgSin += sinBuffer[i];
                }
                avgCos /= this.count;
                avgSin /= this.count;
                return Math.atan2(avgSin, avgCos);
            }
        }
        /**
         * unregisterSensors does not reset the smoother, so samples from an earlier session stay
         * in the average after the sensors are registered again.
         */
        private final HeadingSmoother smoother = new HeadingSmoother();


        private OrientationListener(LocationTracker tracker) {
            this.tracker = tracker;
        }

        /**
         * Null means that sensor has given no reading since the last unregister. A heading is
         * computed only once both have one.
         */
        private float[] accelerometerValues, magneticValues;
        /**
         * Output arrays for getRotationMatrix and getOrientation are reused, so no allocation
         * happens on each sensor event.
         */
        private final float[] rotationMatrix = new float[9];
        private final float[] inclinationMatrix = new float[9];
        private final float[] orientation = new float[3];

        private void registerSensors(Context context) {
            SensorManager sensorManager = (SensorManager)
                    context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return;
            }
            // Both sensors report to this one listener at SENSOR_DELAY_GAME, and onSensorChanged
            // tells them apart by sensor type.
            sensorManager.registerListener(this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        }

        private void unregisterSensors(Context context) {
            SensorManager sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            // Clearing the readings makes a later registration wait for fresh values from both
            // sensors before computing a heading.
            accelerometerValues = null;
            magneticValues = null;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    if (accelerometerValues == null) {
                        accelerometerValues = new float[3];
                    }
                    // The values are copied rather than keeping the event's array, so each array
                    // holds that sensor's latest reading until its next event.
                    accelerometerValues[0] = event.values[0];
                    accelerometerValues[1] = event.values[1];
                    accelerometerValues[2] = event.values[2];
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if (magneticValues == null) {
                        magneticValues = new float[3];
                    }
                    magneticValues[0] = event.values[0];
                    magneticValues[1] = event.values[1];
                    magneticValues[2] = event.values[2];
                    break;
                default:
                    return;
            }

            if ((accelerometerValues == null) || (magneticValues == null)) {
                return;
            }
            // getRotationMatrix returns false when it cannot build a matrix from these readings,
            // and the event is then ignored.
            if (!SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                    accelerometerValues, magneticValues)) {
                return;
            }
            SensorManager.getOrientation(rotationMatrix, orientation);
            // orientation[0] is the azimuth in radians. It is smoothed, converted to degrees and
            // passed to updateBearing, which applies the 2-degree filter.
            tracker.updateBearing((float) Math.toDegrees(smoother.smoothAngle(orientation[0])));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }
}
