/*
 * Separate provider class for lock-screen widgets; their click intents target this class.
 */
package com.dravaria.pureflashlight;

public class WidgetKeyguard extends Widget {

    public WidgetKeyguard() {
        super();
    }
}
