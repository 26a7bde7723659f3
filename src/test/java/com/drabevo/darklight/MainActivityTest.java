/*
 * Runs MainActivity under Robolectric and checks its window brightness, system UI flags, views and
 * light sensor listener after slider moves, sensor events, menu taps, focus changes and exits.
 * Most tests seed the saved brightness preference through open() before the activity is built, so
 * its start-up code reads that value. Results are read back from the window attributes, the decor
 * view, the TextViews and the shadow SensorManager. The FULLSCREEN flags and the sensors,
 * addLightSensor and assertExits helpers are package-visible and are reused by InfoActivityTest
 * and WidgetTest.
 */
package com.drabevo.darklight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact system UI flag set expected after start and after each re-hide; tests compare with
     * equality, so one extra or missing flag fails.
     */
    static final int FULLSCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Robolectric's shadow of the application's SensorManager, through which tests add sensors,
     * post events and inspect the registered listeners.
     */
    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Must run before the activity or service is built for it to find the sensor; tests that skip
     * it see no listener registered.
     */
    static Sensor addLightSensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors().addSensor(sensor);
        return sensor;
    }

    private static MainActivity open(float saved) {
        // commit() writes synchronously, so the value is stored before setup() runs the activity's
        // start-up code that loads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putFloat("brightvalue", saved).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WindowManager.LayoutParams attributes(MainActivity activity) {
        return activity.getWindow().getAttributes();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs an action that ends the process; System.exit is turned into an exception meanwhile. */
    static void assertExits(Runnable action) {
        // Kept so the finally block can put it back; otherwise later tests would still have every
        // exit turned into an exception.
        SecurityManager old = System.getSecurityManager();
        // Only exit is refused; the empty checkPermission allows every other check, which a bare
        // SecurityManager would otherwise run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the SecurityException catch lets through, so a
            // missing exit fails the test.
            fail("System.exit was not called");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        // The kill must come before System.exit in the action, because the thrown exception stops
        // the action at the exit call.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void opensFullscreenWithSavedBacklight() {
        MainActivity activity = open(0.37f);

        // The saved 0.37 is applied as is, and the slider shows it times 100, here 37.
        assertEquals(0.37f, attributes(activity).screenBrightness, 0f);
        assertEquals(-1f, attributes(activity).buttonBrightness, 0f);
        assertEquals(37, ((SeekBar) activity.findViewById(R.id.DimAdjustBar)).getProgress());
        assertEquals("Backlight: 37 %", text(activity, R.id.barprogressText));
        assertEquals(FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void sliderSetsShowsAndSavesBacklight() {
        MainActivity activity = open(0.37f);
        SeekBar slider = activity.findViewById(R.id.DimAdjustBar);

        // Progress 80 becomes brightness 80 / 100 = 0.8.
        slider.setProgress(80);
        assertEquals(0.8f, attributes(activity).screenBrightness, 0f);
        assertEquals("Backlight: 80 %", text(activity, R.id.barprogressText));

        slider.setProgress(0);
        // Progress 0 gives 0.01 rather than 0, while the label still reads 0 %; the stored
        // preference is the applied 0.01, not the progress.
        assertEquals(0.01f, attributes(activity).screenBrightness, 0f);
        assertEquals("Backlight: 0 %", text(activity, R.id.barprogressText));
        assertEquals(0.01f, PreferenceManager.getDefaultSharedPreferences(activity)
                .getFloat("brightvalue", -1f), 0f);
    }

    @Test
    public void lightReadingShowsLux() {
        Sensor sensor = addLightSensor();
        MainActivity activity = open(0.5f);

        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {12.6f}).build());

        // A reading of 12.6 is shown as 13, so the lux value is rounded to the nearest whole
        // number, not truncated.
        assertEquals("Light: 13 lux", text(activity, R.id.lightText));
    }

    @Test
    public void opensWithoutLightSensorOrSavedValue() {
        // Built without open(), so no brightness is stored and no light sensor exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(sensors().getListeners().isEmpty());
        // With nothing saved, brightness falls back to 0.5, shown as 50 %.
        assertEquals(0.5f, attributes(activity).screenBrightness, 0f);
        assertEquals("Backlight: 50 %", text(activity, R.id.barprogressText));
    }

    @Test
    public void menuTapCollapsesThenExpandsThePanel() {
        MainActivity activity = open(0.5f);
        View menu = activity.findViewById(R.id.DarkLight_Menu);
        ImageView icon = activity.findViewById(R.id.expandView);

        activity.findViewById(R.id.btnLayout).performClick();
        // Idling the main looper for 200 ms runs the delayed work the tap posts, so the collapsed
        // state is settled before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.drawable.ic_open, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.SeekbarLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_title).getVisibility());
        // Collapsed, the menu has no background; expanding gives it the rounded one again.
        assertNull(menu.getBackground());

        activity.findViewById(R.id.btnLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.drawable.ic_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.background_view_rounded_single,
                shadowOf(menu.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SeekbarLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_title).getVisibility());
    }

    /** Quit and back: the brightness loaded at start comes back, not the slider's latest. */
    private static void assertEndRestoresStartBacklight(Consumer<MainActivity> end) {
        // The sensor gives the activity a listener to register, so the test can check the exit
        // removes it.
        addLightSensor();
        MainActivity activity = open(0.37f);
        ((SeekBar) activity.findViewById(R.id.DimAdjustBar)).setProgress(90);

        assertExits(() -> end.accept(activity));

        assertEquals(0.37f, attributes(activity).screenBrightness, 0f);
        // At exit the button backlight is set to 0, unlike the -1 it has while open.
        assertEquals(0f, attributes(activity).buttonBrightness, 0f);
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void quitRestoresStartBacklightAndEndsTheApp() {
        assertEndRestoresStartBacklight(activity -> activity.findViewById(R.id.quitButton).performClick());
    }

    @Test
    public void backRestoresStartBacklightAndEndsTheApp() {
        assertEndRestoresStartBacklight(MainActivity::onBackPressed);
    }

    @Test
    public void fullscreenComesBackOnFocusAndWhenBarsShow() {
        MainActivity activity = open(0.5f);
        View decor = activity.getWindow().getDecorView();

        // Flags are cleared before each trigger, so each assertion shows that this trigger alone
        // reapplied them.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(FULLSCREEN, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Reporting visibility 0 (bars shown) makes the activity hide them again.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(FULLSCREEN, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Losing focus does not reapply the flags, so they stay cleared.
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
    }
}
