/*
 * Runs the home screen widget under Robolectric: a tap on its button sends a broadcast to
 * WidgetReceiver, which turns WidgetService on or off and swaps the button image. WidgetService
 * listens to the light sensor and pushes the lux text and a cycling image to the widget.
 * ShadowWidgetManager routes updates addressed to the provider to the one widget created in setUp,
 * and the helpers read the button image resource and text back from the widget's current view. The
 * receiver flag and the image counter are static, so setUp resets both before each test.
 */
package com.drabevo.darklight;

import static com.drabevo.darklight.MainActivityTest.addLightSensor;
import static com.drabevo.darklight.MainActivityTest.sensors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class WidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    /**
     * The widget's on/off state and image counter start as in a fresh process, and the host
     * rebuilds the widget's view from each update, as a launcher does when it recreates it.
     */
    @Before
    public void setUp() throws Exception {
        WidgetReceiver.isSensorOn = false;
        // Set through reflection with setAccessible, so the test can write the counter whatever
        // its visibility.
        setStatic(WidgetService.class, "image_counter", 1);
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The single widget every test reads; provider-wide updates reach it through
        // ShadowWidgetManager.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only on a static field; the boxed 1 is unboxed when the field is a
        // primitive int.
        field.set(null, value);
    }

    private View widget() {
        return widgets.getViewFor(widgetId);
    }

    private void tap() {
        widget().findViewById(R.id.button).performClick();
        // The click fires the button's pending intent; idling the main looper delivers the
        // broadcast and lets the receiver's update land before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image() {
        // The resource id the button's current drawable was created from, so images are compared
        // by resource.
        return shadowOf(((ImageView) widget().findViewById(R.id.button)).getDrawable()).getCreatedFromResId();
    }

    private String text() {
        return ((TextView) widget().findViewById(R.id.widget_sensordata)).getText().toString();
    }

    @Test
    public void buttonBroadcastsToWidgetReceiver() {
        assertEquals(R.drawable.widget_btn_off, image());

        tap();

        // The first recorded broadcast is the one the tap sent.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(WidgetReceiver.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void tapsTurnTheSensorServiceOnThenOff() {
        tap();
        // The first tap turns the sensor on: the first on image, with the service started.
        assertEquals(R.drawable.widget_btn_on1, image());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());

        tap();
        assertEquals(R.drawable.widget_btn_off, image());
        // Turning off replaces the text with a single space.
        assertEquals(" ", text());
        // The stop targets the same intent that started the service.
        assertEquals(started, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void serviceShowsLuxAndCyclesTheImage() {
        Sensor sensor = addLightSensor();
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class)
                .create().startCommand(0, 1);
        assertTrue(sensors().hasListener(service.get(), sensor));

        // With the counter reset to 1, the first reading shows on2; after on4 it wraps to on1, so
        // five readings show on2, on3, on4, on1, on2.
        int[] images = {R.drawable.widget_btn_on2, R.drawable.widget_btn_on3,
                R.drawable.widget_btn_on4, R.drawable.widget_btn_on1, R.drawable.widget_btn_on2};
        for (int expected : images) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {250.4f}).build());
            assertEquals(expected, image());
        }
        // A reading of 250.4 is shown as 250 lux.
        assertEquals("250 lux", text());
        tap();
        assertEquals(R.drawable.widget_btn_off, image());

        service.destroy();
        // Destroying the service removes its sensor listener.
        assertFalse(sensors().hasListener(service.get()));
    }

    @Test
    public void serviceWithoutSensorSaysSo() {
        Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);

        // With no light sensor added, the service writes this text instead of a reading.
        assertEquals("No sensor!", text());
        tap();
        assertEquals(" ", text());
    }
}
