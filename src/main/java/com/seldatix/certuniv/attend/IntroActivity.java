/*
 * Shows a portrait splash screen without an action bar for two seconds, then opens
 * CertMainActivity and finishes itself.
 */
package com.seldatix.certuniv.attend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class IntroActivity extends AppCompatActivity {
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler = new Handler();
        handler.postDelayed(introRunnable, 2000);
    }
    @Override
    public void onBackPressed() {
        // Cancels the pending launch so leaving with back does not open the main screen later.
        handler.removeCallbacks(introRunnable);
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // A splash that goes away before the delay ends opens no main screen.
        handler.removeCallbacks(introRunnable);
        super.onDestroy();
    }
    Runnable introRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(IntroActivity.this, CertMainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing CertMainActivity in the task is brought
            // forward, with activities above it cleared, instead of a second one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Finishing here keeps back on the main screen from returning to the splash.
            finish();
        }
    };
}
