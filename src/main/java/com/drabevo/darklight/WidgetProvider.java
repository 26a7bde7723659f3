/*
 * Sets up each placed widget when the system asks for an update: a broadcast to WidgetReceiver
 * carrying the widget ids is attached to the layout's button and the layout is pushed to every
 * given id. Each tap then reaches WidgetReceiver, which toggles WidgetService and redraws the
 * button.
 */
package com.drabevo.darklight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    public static Context lastUpdateContext;
    public static Intent serviceIntent;

    public static String ACTION_CHECK = "com.qasq.darklight.ACTION_CHECK";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Static field, so only the context from the latest update is held.
        lastUpdateContext = context;

        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction("ACTION_CHECK");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Without this pending intent the button does nothing, since a widget layout cannot hold
        // its own click handler.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Widgets added later get the button only after their own update call.
        views.setOnClickPendingIntent(R.id.button, pendingIntent);

        // Instruct the widget manager to update the widget(s)
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }


}
