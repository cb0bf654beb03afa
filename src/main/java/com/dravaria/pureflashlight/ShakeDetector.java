package com.dravaria.pureflashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and tells its ShakeListener when the phone is shaken: an acceleration
 * well above gravity, which a phone at rest or moved gently does not reach.
 */
public class ShakeDetector implements SensorEventListener {

    // In multiples of gravity
    private static final float SHAKE_THRESHOLD = 2.5f;

    private final Context mContext;
    private final SensorManager mSensorManager;
    private ShakeListener mListener = null;

    public ShakeDetector(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Throws when the device has no accelerometer.
     */
    public void start(ShakeListener listener) {
        // Only the default accelerometer is watched.
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Callers must catch this: a device without an accelerometer gets no shake detection.
        if (accelerometer == null) {
            throw new UnsupportedOperationException("No accelerometer");
        }
        mListener = listener;
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
        mListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude of the whole acceleration vector in multiples of gravity. At rest (0.5, 1,
        // 9.8) gives about 1.0. A shake of (25, 12, 9.8) gives 29.4 / 9.81, about 3.0. Only the
        // second passes 2.5.
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // Every reading above the threshold calls the listener, so one shake can call it several
        // times.
        if (mListener != null && gForce > SHAKE_THRESHOLD) {
            mListener.onShakeDetected(mContext);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
