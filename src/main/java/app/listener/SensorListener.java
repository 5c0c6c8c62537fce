/*
 * Signals that measuring has started, then delivers readings as a sensor type with two float axes.
 */
package app.listener;

public interface SensorListener {
    void onStarted();
    void onMeasured(int sensorType, float x, float y);
}
