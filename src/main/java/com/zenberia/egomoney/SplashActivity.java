/*
 * Shows the splash layout and, after SPLASH_TIME (2000 ms), starts MainActivity, passing sharedURL
 * under MainActivity.SHARE_URL.
 */
package com.zenberia.egomoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenberia.android.api.util.SPUtilManager;

public class SplashActivity extends Activity {
    static final String                         TAG = SplashActivity.class.getName();
    static final int                            SPLASH_TIME = 2000;

    SPUtilManager                               spUtilManager = new SPUtilManager(this);
    String                                      sharedURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 스플래시 화면 타이머
        spUtilManager.getAll();
        Handler hdl = new Handler();
        // The Runnable runs on this thread's looper once the delay has passed. This activity never
        // calls finish itself.
        hdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplication(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK starts MainActivity in a cleared task, which
                // removes the splash, so pressing back from the main screen does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(MainActivity.SHARE_URL, sharedURL);
                startActivity(intent);
            }
        }, SPLASH_TIME);
    }

}
