package com.drabevo.darklight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Each received broadcast toggles the sensor service on or off.
 */
public class WidgetReceiver extends BroadcastReceiver {

    /**
     * The on/off state lives in this static field. A fresh process reads it as off until
     * WidgetService, restarted by the system, sets it on again.
     */
    static boolean isSensorOn = false;
    private static RemoteViews views;
    public static Context wr;
    public static Intent serviceIntent;


    @Override
    public void onReceive(Context context, Intent intent) {

        views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // A full update replaces the whole widget, so the button's broadcast is set again.
        views.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetReceiver.class).setAction("ACTION_CHECK"), 0));

        if (isSensorOn) {

            views.setImageViewResource(R.id.button, R.drawable.widget_btn_off);
            isSensorOn = false;
            views.setTextViewText(R.id.widget_sensordata, " ");

            // Stops the intent stored when the service was turned on.
            context.stopService(serviceIntent);
        } else {
            serviceIntent = new Intent(context, WidgetService.class);
            views.setImageViewResource(R.id.button, R.drawable.widget_btn_on1);
            isSensorOn = true;
            context.startService(serviceIntent);
        }


        // Targets every widget instance of WidgetProvider at once.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, views);

    }
}
