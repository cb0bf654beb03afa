package com.dravaria.pureflashlight;

import android.content.Context;

/**
 * Told by a ShakeDetector when the phone is shaken.
 */
public interface ShakeListener {
    /**
     * May be called several times for one shake, once per strong reading.
     */
    void onShakeDetected(Context context);
}
