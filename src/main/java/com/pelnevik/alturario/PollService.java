/*
 * Fetches the river height from a remote endpoint each time an alarm starts this IntentService,
 * and forwards the value to the widget. setServiceAlarm(true) schedules an inexact repeating alarm
 * every ten minutes, and setServiceAlarm(false) cancels both the alarm and its PendingIntent. Each
 * run checks connectivity, builds the request URL from string resources combined by Secur with a
 * random number, and fetches it through AlturaFetchr. It reads the first number of the first row
 * of "med" and broadcasts it to RioAppWidget as ALTURA_CHANGED, unless the value is 0.
 */
package com.pelnevik.alturario;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollService extends IntentService {
    private static final String TAG = "AlturaRioPollService";
    private static final String LOG = "POLL SER";
    private static final long MILLIS_BETWEEN_NOTIF = 60 * 60 * 1000; //m s
    private static final String TIME_PREF_KEY = "aluratime";
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private static final long POLL_INTERVAL = 10 * 60 * 1000;  // m s
    int[] allWidgetIds;

    public static Intent newIntent(Context context) {
        return new Intent(context, PollService.class);
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = PollService.newIntent(context);
        // The same request code and intent yield a matching PendingIntent, so the cancel branch
        // finds the one that was scheduled.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            // ELAPSED_REALTIME does not wake the device; the first run is due now and later runs
            // may be batched by the system.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), POLL_INTERVAL, pi);
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    public PollService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When offline the run is skipped, and the next alarm tries again.
        if (!isNetworkAvailableAndConnected()) {
            return;
        } else {
            try {
                String location = getString(R.string.sensor_location);
                String descripcion = getString(R.string.descripcion);
                // Removes the spaces and then every run of '-', '!', '5' or '6', e.g. "ab c-d"
                // becomes "abc-d" and then "abcd".
                String []partes = location.split(" ");
                String unidos = "";
                for (int i=0; i < partes.length; i++) {
                    unidos += partes[i];
                }
                unidos = unidos.replaceAll("[-!56]+","");
                Secur secur = new Secur();
                secur.saludo = unidos;
                // A random long seeded with the current time; it is passed to genera_saludo and
                // also sent as the tempe parameter.
                Long tempe = new Random(System.currentTimeMillis()).nextLong();
                String xx = secur.genera_saludo(descripcion, tempe);
                String url = "https://api.example/rio/nivela.php?s=GII1&metric=" + xx + "&tempe=" + tempe.toString();
                AlturaFetchr alturaFetchr = new AlturaFetchr();
                String jsonResponse = alturaFetchr.getUrlString(url);
                int altura = parseJson(jsonResponse);
                // parseJson returns 0 on any failure, so a real reading of 0 is also dropped.
                if (altura == 0)
                    return;
                Intent i = new Intent(PollService.this, RioAppWidget.class);
                i.setAction("ALTURA_CHANGED");
                i.putExtra("ALTURA_EXTRA", altura);
                PollService.this.sendBroadcast(i);
            } catch (IOException ioe) {
                // Only IOException is caught here; parse errors are handled inside parseJson.
                Log.e(TAG, "Failed to fetch URL: ", ioe);
            }
        }
    }

    private void sendNotification(int newAltura, int alturaCritica) {
        Resources resources = getResources();
        Intent i = new Intent(PollService.this, TabStationActivity.class);
        PendingIntent pi = PendingIntent.getActivity(PollService.this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this)
                .setTicker("Alerta altura del rio")
                .setSmallIcon(android.R.drawable.ic_menu_report_image)
                .setContentTitle("Alerta altura " + newAltura + " cm")
                .setContentText("Supero el nivel " + alturaCritica + " cm")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(0, notification);
    }

    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean isNetworkAvailable = activeNetworkInfo != null;
        boolean isNetworkConnected = isNetworkAvailable &&
                activeNetworkInfo.isConnected();

        return isNetworkConnected;
    }

    private int parseJson (String json) {
        int newAltura = 0;
        try {
            // Expects {"med": [[h, ...], ...]}, e.g. {"med":[[350]]} gives 350; any exception is
            // logged and 0 is returned.
            JSONObject jsonBody = new JSONObject(json);
            JSONArray jsonArray = jsonBody.getJSONArray("med");
            jsonArray = jsonArray.getJSONArray(0);
            newAltura = jsonArray.getInt(0);
        } catch (Exception je) {
            Log.e(TAG, je.getMessage());
            Log.e(TAG, json);
        }
        return newAltura;
    }
}
