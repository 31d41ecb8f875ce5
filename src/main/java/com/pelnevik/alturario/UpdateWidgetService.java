/*
 * Short-lived service that redraws each widget id passed in EXTRA_APPWIDGET_IDS with a random
 * 0..99 number labelled "Ra:", then stops itself. Tapping a redrawn widget's text sends
 * ACTION_APPWIDGET_UPDATE with the same ids to RioAppWidget. Its default handling then calls
 * onUpdate, which draws the stored height instead.
 */
package com.pelnevik.alturario;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Random;

public class UpdateWidgetService extends Service {
    private static final String LOG = "UpdateWIDGET";
    public UpdateWidgetService() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());

        // Retrieve the ids of the widgets we need to update
        int[] allWidgetIds = intent
                .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int widgetId : allWidgetIds) {
            // Create some random data
            int number = (new Random().nextInt(100));

            RemoteViews remoteViews = new RemoteViews(getApplicationContext()
                    .getPackageName(), R.layout.rio_app_widget);
            Log.w("WidgetExample", String.valueOf(number));
            // Set the text
            remoteViews.setTextViewText(R.id.appwidget_text, "Ra: " + String.valueOf(number));

            // Register an onClickListener
            Intent clickIntent = new Intent(getApplicationContext(),
                    RioAppWidget.class);

            clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Carries every id, so one tap refreshes all listed widgets, not only the tapped one.
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        // Stops once all widgets are drawn, since the work above finishes within this call.
        stopSelf();

        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is only started.
        return null;
    }
}
