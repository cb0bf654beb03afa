package com.dravaria.pureflashlight;

import android.content.Context;

/**
 * Told by a PocketDetector when the proximity sensor is covered, as in a pocket.
 */
public interface PocketListener {
    /**
     * Receives the detector's own context, not one the listener keeps.
     */
    void onPocketDetected(Context context);
}
