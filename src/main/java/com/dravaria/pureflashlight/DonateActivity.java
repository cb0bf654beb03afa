package com.dravaria.pureflashlight;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown by the Donate button of the configuration screens; it only asks for a donation.
 */
public class DonateActivity extends Activity {

        /**
         * The layout holds only the donation text; tests read it as the content view's first
         * child.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.pureflashlight_donate_layout);
        }

}
