/*
 * Shows a splash layout, then after 2000 ms opens the login screen and finishes itself. Pressing
 * back skips the wait and does the same thing at once.
 */
package com.zh.bhmm.retailer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public  class  ZHSplashScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhsplash_screen);
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If back was pressed first, the activity is already finishing, so this stops a
                // second login screen from being started.
                if (isFinishing())
                    return;
                ZHSplashScreenActivity.this.startActivity(new Intent(ZHSplashScreenActivity.this, ZHLoginActivity.class));
                finish();
            }
        }, 2000l);
    }

    @Override
    public void onBackPressed() {
        ZHSplashScreenActivity.this.startActivity(new Intent(ZHSplashScreenActivity.this, ZHLoginActivity.class));
        finish();
    }
}
