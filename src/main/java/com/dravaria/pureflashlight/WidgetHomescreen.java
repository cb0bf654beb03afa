/*
 * Separate provider class for homescreen widgets; all behaviour comes from Widget.
 */
package com.dravaria.pureflashlight;

public class WidgetHomescreen extends Widget {

    public WidgetHomescreen() {
        super();
    }
}
