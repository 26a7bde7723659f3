/*
 * Lets the user dim this window with a seek bar, showing the live light sensor reading in lux
 * beside it. Each seek bar change is applied to the window and saved under "brightvalue" in the
 * default SharedPreferences, and onCreate reads it back on the next start. On API 19 and up the
 * window is held in immersive fullscreen by reapplying the same flags on visibility changes and on
 * regaining focus. Quit and back share one exit path: restore the brightness loaded at start, zero
 * the button backlight, unregister the sensor listener, then kill the process. A menu button
 * slides the seek bar panel out or back in.
 */
package com.drabevo.darklight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainActivity extends Activity {
    private SeekBar seekBar;
    private TextView bartextView;
    private TextView lighttextView;
    private TextView dialogtextView;
    private ImageButton quitbtn;
    private LinearLayout seekBarView;
    private LinearLayout menuBtn;
    private ImageView expandicon;
    private LinearLayout dmenu;

    /**
     * Brightness as a fraction from 0.01 to 1, kept equal to the last value written to the window
     * and to preferences.
     */
    public float curBrightnessValue;

    /**
     * Static, so the sensor found in onCreate is shared by every instance and by onDestroy.
     */
    public static Sensor lightSensor;
    public static SensorManager sensorManager;

    /**
     * Set in onCreate before preferences are read, because the preferences lookup uses its
     * application context.
     */
    static MainActivity mainActivity;
    public static boolean sets_exist = false;
    /**
     * Brightness read from preferences at start; it is reapplied on exit, so seek bar changes last
     * only while the screen is open.
     */
    private float bright;
    /**
     * True while the seek bar panel is shown, as it is after the layout first loads.
     */
    private boolean isopen = true;

    /**
     * Cached in onCreate and read again by onWindowFocusChanged.
     */
    private int currentApiVersion;

    public static double prev_brighvalue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before the seek bar and text views are used below, since those fields stay null
        // until it fills them.
        initializeVariables();
        mainActivity = this;

        // One editor is made here and captured by the seek bar listener, which calls apply after
        // every change.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
        final SharedPreferences.Editor editor = pref.edit();

        try {
            // getAttributes returns the window's parameters; the change takes effect only when
            // they are passed back to setAttributes.
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            changeBtnBacklight(layoutParams, -1f); //set Navigation bar button backlight to system settings
            this.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentApiVersion = Build.VERSION.SDK_INT;

        // Hides both system bars and lays the content out under them; IMMERSIVE_STICKY lets a
        // swipe show the bars only briefly.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Hide the system bars again whenever they leave fullscreen mode
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The fullscreen bit is cleared when the bars come back, so the flags
                            // are set again at once.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }

        // Get an instance of the SensorManager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Null on devices without a light sensor, in which case the lux text is never updated.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            // The listener is registered only when a light sensor exists. Quit, back and onDestroy
            // unregister it.
            sensorManager.registerListener(LightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // On first run nothing is stored, so the default 0.5 gives 50 % on the seek bar.
        curBrightnessValue = pref.getFloat("brightvalue", 0.5f);  //gets saved screen brightness from the default SharedPreferences
        bright = curBrightnessValue;
        this.getWindow().getAttributes().screenBrightness = bright;
        // The stored fraction becomes a percent, e.g. 0.37 becomes progress 37. The listener is
        // attached only afterwards, so this call does not write preferences again.
        seekBar.setProgress(Math.round(curBrightnessValue * 100));
        bartextView.setText("Backlight: " + String.valueOf(Math.round(curBrightnessValue * 100)) + " %");


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                               @Override
                                               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                                   // Progress becomes a fraction of 1, e.g. 37 becomes
                                                   // 0.37.
                                                   float progress_value = progress / (float) 100;

                                                   // Progress 0 is raised to 0.01, so the window and
                                                   // preferences never get 0 while the label still
                                                   // reads "0 %".
                                                   if (progress < 1)
                                                       progress_value = 0.01f;

                                                   WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                                                   layoutParams.screenBrightness = progress_value;
                                                   MainActivity.this.getWindow().setAttributes(layoutParams);

                                                   bartextView.setText("Backlight: " + String.valueOf(progress) + " %");
                                                   curBrightnessValue = progress_value;
                                                   // Saved on every step of the drag, so the latest
                                                   // position survives even if the process is killed.
                                                   editor.putFloat("brightvalue", curBrightnessValue);
                                                   editor.apply();

                                               }

                                               @Override
                                               public void onStartTrackingTouch(SeekBar seekBar) {
                                               }

                                               @Override
                                               public void onStopTrackingTouch(SeekBar seekBar) {
                                               }
                                           }
        );

        quitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit path shared with onBackPressed: put back the start brightness and a zero
                // button backlight in one setAttributes call before the process dies.
                WindowManager.LayoutParams layoutParams_end = getWindow().getAttributes();
                layoutParams_end.screenBrightness = bright; // brightness loaded at start
                // The listener is removed before the kill, so no sensor callback arrives during
                // shutdown.
                sensorManager.unregisterListener(LightSensorListener);

                // Zero here, unlike the -1 used at start, so the buttons are left unlit when the
                // app ends.
                changeBtnBacklight(layoutParams_end, 0f);

                MainActivity.this.getWindow().setAttributes(layoutParams_end);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When open, the panel slides down by its own height over 50 ms and is hidden only
                // when the animation ends. When closed, the background returns first, the views
                // become visible as the slide back to 0 starts, and the panel moves up.
                if (isopen) {
                    expandicon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_open));
                    seekBarView
                            .animate()
                            .translationY(seekBarView.getHeight())
                            .setDuration(50)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    seekBarView.setVisibility(View.GONE);
                                    dialogtextView.setVisibility(View.GONE);
                                    // Resource id 0 clears the menu's rounded background while the
                                    // panel is hidden.
                                    dmenu.setBackgroundResource(0);
                                }
                            });
                    // The flag flips as soon as the animation starts, so a second tap during the
                    // 50 ms already takes the other branch.
                    isopen= false;
                } else {
                    expandicon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_close));
                    dmenu.setBackgroundResource(R.drawable.background_view_rounded_single);
                    seekBarView
                            .animate()
                            .translationY(0)
                            .setDuration(50)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    seekBarView.setVisibility(View.VISIBLE);
                                    dialogtextView.setVisibility(View.VISIBLE);
                                }
                            });
                    isopen = true;
                }
            }
        });
    }

    private void initializeVariables() {
        seekBar = findViewById(R.id.DimAdjustBar);
        // Max 100 makes progress equal to a percent, which the listener divides by 100.
        seekBar.setMax(100);
        bartextView = findViewById(R.id.barprogressText);
        lighttextView = findViewById(R.id.lightText);
        dialogtextView = findViewById(R.id.dialog_title);
        quitbtn = findViewById(R.id.quitButton);
        seekBarView = findViewById(R.id.SeekbarLayout);
        menuBtn = findViewById(R.id.btnLayout);
        expandicon = findViewById(R.id.expandView);
        dmenu = findViewById(R.id.DarkLight_Menu);
    }

    /**
     * Wraps BtnBrightness so any exception is printed, not thrown. It only edits the parameters,
     * so the caller must still call setAttributes.
     */
    public static void changeBtnBacklight(WindowManager.LayoutParams layoutParams, float backlight) {

        try {
            BtnBrightness(layoutParams, backlight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only writes the field; -1 leaves the button backlight to the system and 0 turns it off.
     */
    public static void BtnBrightness(WindowManager.LayoutParams layoutParams, float backlight) {
        layoutParams.buttonBrightness = backlight;
    }

    /*
     * reapplies fullscreen mode when the window gets focus again
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Flags are reapplied only when focus is gained; nothing happens on losing focus or below
        // API 19.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            if (hasFocus)
                getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }



    /**
     * Held as a field so registerListener and every unregisterListener call get the same object.
     */
    private final SensorEventListener LightSensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }


        public void onSensorChanged(SensorEvent event) {


            // light
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

                // values[0] is the light level in lux, rounded for display, e.g. 12.6 shows as
                // "Light: 13 lux".
                lighttextView.setText("Light: "
                        + Integer.toString(Math.round(event.values[0])) + " lux");


            }
        }
    };

    /**
     * Releases the light listener when the screen is destroyed, for example on rotation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the static manager set in onCreate, so onCreate must have run first.
        sensorManager.unregisterListener(LightSensorListener);
    }

    @Override
    public void onBackPressed() { //quits DarkLight
        // Same exit steps as the quit button: start brightness back, button backlight 0, listener
        // off, process killed.
        WindowManager.LayoutParams layoutParams_end = getWindow().getAttributes();
        layoutParams_end.screenBrightness = bright; // brightness loaded at start
        sensorManager.unregisterListener(LightSensorListener);

        changeBtnBacklight(layoutParams_end, 0f);

        MainActivity.this.getWindow().setAttributes(layoutParams_end);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
