/*
 * Launch screen that records in the static accessibilityEnabled whether system accessibility is
 * on, then opens the login and closes itself.
 */
package com.sylero.pathfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.accessibility.AccessibilityManager;

/**
 * Launcher screen: notes whether accessibility is on, then hands over to the login.
 */
public class SplashActivity extends AppCompatActivity {

    public static boolean accessibilityEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing AccessibilityManager counts as disabled.
        accessibilityEnabled = am != null && am.isEnabled();

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
