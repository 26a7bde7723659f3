/*
 * Shows the info layout, hands the window's navigation button backlight back to the system
 * setting, and ends the whole app process when back is pressed.
 */
package com.drabevo.darklight;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        try {
            WindowManager.LayoutParams layoutParams_info = this.getWindow().getAttributes();
            MainActivity.changeBtnBacklight(layoutParams_info, -1f); //set Navigation bar button backlight to system settings
            this.getWindow().setAttributes(layoutParams_info);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() { //quits DarkLight
        // Killing the process ends every screen of the app at once instead of returning to the
        // previous activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

}
