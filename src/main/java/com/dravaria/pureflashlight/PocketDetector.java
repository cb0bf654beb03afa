package com.dravaria.pureflashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor and tells its PocketListener when something covers it, as a pocket
 * does: a reading nearer than the sensor's maximum range.
 */
public class PocketDetector implements SensorEventListener {

    private final Context mContext;
    private final SensorManager mSensorManager;
    private PocketListener mListener = null;

    public PocketDetector(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Throws when the device has no proximity sensor.
     */
    public void start(PocketListener listener) {
        // Only the default proximity sensor is watched.
        Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Callers must catch this: a device without the sensor gets no pocket detection.
        if (proximity == null) {
            throw new UnsupportedOperationException("No proximity sensor");
        }
        // The listener is set before registering, so the first reading already has somewhere to
        // go.
        mListener = listener;
        mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
        mListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading equal to the maximum range counts as uncovered. With a 5 cm range, 5 is
        // ignored and 0 fires. A covered sensor calls the listener on every reading. Readings are
        // ignored while no listener is set.
        if (mListener != null && event.values[0] < event.sensor.getMaximumRange()) {
            mListener.onPocketDetected(mContext);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
