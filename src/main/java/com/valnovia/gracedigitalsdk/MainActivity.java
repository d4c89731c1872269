package com.valnovia.gracedigitalsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher: shows DeviceOverviewFragment and the setup button (see activity_main).
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
