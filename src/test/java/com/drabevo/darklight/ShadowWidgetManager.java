package com.drabevo.darklight;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Completes the host's widget manager stand-in, which drops updates addressed to a provider: they
 * reach every widget of that provider, as on a home screen.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
