package se.lanteno.dynapp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake detector: reports a shake when the acceleration reaches SHAKE_THRESHOLD
 * times gravity, at most once per SHAKE_INTERVAL_MS.
 */
public class ShakeEventListener implements SensorEventListener {

    public interface Listener {
        void onShakeDetected();
    }

    /**
     * Acceleration, in multiples of gravity, that counts as a shake. At rest the device measures 1.
     */
    static final float SHAKE_THRESHOLD = 2.5f;

    /**
     * Readings within this time after a shake belong to the same shake.
     */
    static final long SHAKE_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private Listener listener;
    private long lastShakeNanos;

    public ShakeEventListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startListening() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(x * x + y * y + z * z);
        if (gForce >= SHAKE_THRESHOLD
                && event.timestamp - lastShakeNanos >= SHAKE_INTERVAL_MS * 1_000_000L) {
            lastShakeNanos = event.timestamp;
            listener.onShakeDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
