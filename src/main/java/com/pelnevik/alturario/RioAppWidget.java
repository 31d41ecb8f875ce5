/*
 * Home-screen widget that shows a river height number and opens TabStationActivity when its button
 * is tapped. The height lives in the static altura, shared by every widget instance in the
 * process. ALTURA_CHANGED broadcasts set it and redraw all instances, while onUpdate and onEnabled
 * read the stored value. Other broadcasts fall through to AppWidgetProvider, which dispatches
 * onUpdate and onEnabled.
 */
package com.pelnevik.alturario;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class RioAppWidget extends AppWidgetProvider {

    public static final String ALTURA_CHANGED = "ALTURA_CHANGED";
    public static final String ALTURA_EXTRA = "ALTURA_EXTRA";

    /**
     * Zero also means "not yet loaded", which onUpdate checks.
     */
    static int altura=0;
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.rio_app_widget);
        views.setTextViewText(R.id.appwidget_text,
                String.valueOf(altura));

        Intent i = new Intent(context, TabStationActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent to
        // the same screen.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.buttonAppWidget, pi);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A new process starts with altura 0: show the stored height until one is broadcast.
        if (altura == 0) altura = PrefUtil.Companion.getInt(context, "Altura.i.GII1", 0);
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        Secur.Log("WIDGET", "onUpdate");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ALTURA_CHANGED.equals(intent.getAction())) {
            // A missing extra sets the height to 0, which the next onUpdate replaces with the
            // stored value.
            altura = intent.getIntExtra(ALTURA_EXTRA, 0);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidgetComponentName =
                    new ComponentName(context.getPackageName(), RioAppWidget.class.getName());
            // Redraws every placed instance, since all of them show the same height.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE);
        // Reads the "ALTURARIO" preferences file directly, with the same key that onUpdate passes
        // to PrefUtil.
        altura = sp.getInt("Altura.i.GII1",0);
        super.onEnabled(context);
    }
}
