/*
 * Starts Plot from onCreate, after super.onCreate, with the activity itself as context;
 * PermissionPromptTest builds it to see what init asks for.
 */
package com.calravik.retail.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.calravik.retail.android.Plot;

/**
 * The example app: its one Activity starts Plot, which reads the app's plotconfig.json.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Plot.init(this);
    }
}
