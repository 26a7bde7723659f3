package com.drabevo.darklight;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * Started service that reads the light sensor and pushes the lux value to the widget. It cycles
 * the button image on each reading.
 */
public class WidgetService extends Service implements SensorEventListener {


    /**
     * Static counter for the image cycle 1→2→3→4→1, which shows images on2, on3, on4 and then on1.
     * Any other value falls back to 1.
     */
    private static int image_counter = 1;

    private SensorManager sensorManager;
    private Sensor lightSensor;

    private RemoteViews views;
    private ComponentName thisWidget;
    private AppWidgetManager manager;




    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After the system restarts the killed service, the next tap must stop it, not start it.
        WidgetReceiver.isSensorOn = true;
        WidgetReceiver.serviceIntent = new Intent(this, WidgetService.class);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Error text is set only when no sensor exists or registration throws. Otherwise the fresh
        // layout is pushed with only the button's broadcast set.
        views = buildUpdate(this);

        if (lightSensor != null) {


            try {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

                views = buildUpdate(this);

            } catch (Exception e) {
                views = buildUpdate(this);
                views.setTextViewText(R.id.widget_sensordata, "Sensor error!");
            }

        } else {

            views.setTextViewText(R.id.widget_sensordata, "No sensor!");
        }

        // Get the widget manager and the widget component to update.
        thisWidget = new ComponentName(this, WidgetProvider.class);

        manager = AppWidgetManager.getInstance(this);


        // Update the widget with our remote model.
        manager.updateAppWidget(thisWidget, views);

        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;

    }


    public RemoteViews buildUpdate(Context context) {

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        // A full update replaces the whole widget, so the button's broadcast is set again.
        views.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetReceiver.class).setAction("ACTION_CHECK"), 0));

        return views;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

            // Each reading builds new views, so only the button's broadcast and the image and text set
            // here are pushed.
            views = buildUpdate(this);

            switch (image_counter) {
                case 1:
                    views.setImageViewResource(R.id.button, R.drawable.widget_btn_on2);
                    image_counter = 2;
                    break;
                case 2:
                    views.setImageViewResource(R.id.button, R.drawable.widget_btn_on3);
                    image_counter = 3;
                    break;
                case 3:
                    views.setImageViewResource(R.id.button, R.drawable.widget_btn_on4);
                    image_counter = 4;
                    break;
                case 4:
                    views.setImageViewResource(R.id.button, R.drawable.widget_btn_on1);
                    image_counter = 1;
                    break;
                default:
                    views.setImageViewResource(R.id.button, R.drawable.widget_btn_on1);
                    image_counter = 1;
                    break;

            }




            // For example, a reading of 250.4 shows "250 lux".
            views.setTextViewText(R.id.widget_sensordata, Integer.toString(Math.round(event.values[0])) + " lux");
            // manager and thisWidget are assigned in onStartCommand.
            manager.updateAppWidget(thisWidget, views);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }



    @Override
    public void onDestroy() {

        // Unregistering removes this listener from every sensor it was registered for.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }

    }



    protected void onResume() {

        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, 1000000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

}
