/*
 * Shows current wind readings for three spots in panels, plus two bar charts of recent wind
 * history, refreshed from two HTTP sources every ten minutes. Two static command objects hold each
 * source's URLs, parameters and cookie, and point at the current activity's panels. Poll runnables
 * on one Handler start AsyncTasks that post and parse off the main thread, then update the views
 * in onPostExecute. The meteo source needs a session cookie first, so getCookieTask runs before
 * its poll loop starts. The local source fills two panels and both charts through
 * updateWindInfoView, which also caches the response on the application for the next onCreate.
 */
package com.pelnevik.alturario;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.pelnevik.alturario.chart.RioMarkerView;
import com.pelnevik.alturario.chart.Wind;
import com.pelnevik.alturario.model.WindResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WindActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SharePermissionDelegate {

    static final String TAG = "WIND";

    /**
     * GET target of the meteo command, used only by getCookieTask to obtain the session cookie.
     */
    static final String METEO_URL = "https://meteo.comisionriodelaplata.org/ecsCommand.php";
    static final String WIND_POST_WG281 = "https://www.windguru.cz/int/iapi.php?q=station&id_station=821&weather=false";
    static final String WG281_URL = "https://www.windguru.cz/station/821";
    static final String WIND_POST_WG512 = "https://www.windguru.cz/int/iapi.php?q=station&id_station=512&weather=false";
    static final String WG512_URL = "https://www.windguru.cz/station/521";
    /**
     * POST target that postMeteoTask sends the meteo command's params to on every poll.
     */
    static final String WIND_POST_URL = "https://meteo.comisionriodelaplata.org/ecsCommand.php?c=telemetry%2FupdateTelemetry";
    /**
     * Poll interval in milliseconds: 1000 * 60 * 10 = 600000, ten minutes; also the delay before a
     * failed cookie fetch is retried.
     */
    static final int POLL_TIME = 1000 * 60 * 10;

    /**
     * The Norden panel is filled by the meteo command, while Sunset and LPO are filled by the
     * local command's infoView and infoView2.
     */
    public WindInfoView mWindNorden;
    public WindInfoView mWindLPO;
    public WindInfoView mWindSunset;
    public ScrollView mScrollView;

    /**
     * Created with no Looper argument on the thread that builds the activity, so every poll
     * runnable and cookie retry runs there and only starts AsyncTasks; all of them share this
     * handler so onDestroy can drop them in one call.
     */
    private Handler handlerPoll = new Handler();


    /**
     * Static, so the session cookie survives activity recreation and a new onCreate can skip the
     * cookie fetch. infoView and runnable are overwritten in every onCreate to point at the
     * current views, and cleared in onDestroy while they still point at this activity's.
     */
    static WindCommand windCommandNorden =
            new WindCommandMeteo(METEO_URL, WIND_POST_URL, "p3=1&p=1&p2=1&p1=2&", null);
    /**
     * Built with empty params and no GET URL, so this source needs no cookie and onCreate can
     * start its loop at once.
     */
    static WindCommandLocal windCommandLocal = new WindCommandLocal("", null);


    private Runnable runnablePollWG;
    private Runnable runnablePollMeteo;
    private Runnable runnablePollPelnevik;

    private BarChart mWindChart;
    private BarChart mWindChartNorden;

    int[] stationId = new int[]{821, 938, 512};
    int stationNum = 0;
    /**
     * Remembers which panel asked for storage permission, so that panel alone is shared when the
     * grant arrives; cleared once it has been shared.
     */
    private WindInfoView viewOnRequestPermission;

    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, WindActivity.class);
    }

    static String WindKmh;
    static String WindKnots;
    static String WindDirection;

    /**
     * Takes a View so it can serve as a click handler; finishing leads to onDestroy, which stops
     * polling.
     */
    public void onCloseClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wind);

        Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.buttonWindBack), iconFont);

        // One file in the app-specific external directory is handed to all three panels for
        // sharing.
        File shareFile = new File(this.getExternalFilesDir(null), "viento.jpg");

        mWindChart = findViewById(R.id.viewChartWind);
        mWindChartNorden = findViewById(R.id.viewChartWindNorden);
        mWindNorden = findViewById(R.id.viewWindNorden);
        mWindSunset = findViewById(R.id.viewWindSunset);
        mWindLPO = findViewById(R.id.viewWindLPO);
        // Placeholder titles; updateWindInfoView replaces them with the spotname from each
        // response.
        mWindSunset.titleWindInfo.setText("Sunset Point");
        mWindLPO.titleWindInfo.setText("La Plata Observatorio");

        mWindNorden.delegate = this;
        mWindNorden.mFile = shareFile;
        mWindSunset.delegate = this;
        mWindLPO.delegate = this;
        mWindSunset.mFile = shareFile;
        mWindLPO.mFile = shareFile;
        // The static commands must point at this activity's panels before any poll starts, because
        // each task's onPostExecute writes to command.infoView.
        windCommandNorden.infoView = mWindNorden;
        windCommandLocal.infoView = mWindSunset;
        windCommandLocal.infoView2 = mWindLPO;

        // Each run starts a fetch and then schedules itself again, until onDestroy removes these
        // callbacks.
        runnablePollMeteo = new Runnable() {
            @Override
            public void run() {
                Secur.Log("POLL", "run Meteo");
                // A new task per run is needed, since an AsyncTask instance can be executed only
                // once.
                postMeteoTask postmeteo = new postMeteoTask();
                postmeteo.execute(windCommandNorden);
                handlerPoll.postDelayed(this, POLL_TIME);
            }
        };
        // Stored on the command so getCookieTask can check that this activity still owns the meteo
        // loop before starting it.
        windCommandNorden.runnable = runnablePollMeteo;

        runnablePollPelnevik = new Runnable() {
            @Override
            public void run() {
                Secur.Log("POLL", "run Pelnevik");
                new postPelnevikTask().execute(windCommandLocal);
                handlerPoll.postDelayed(this, POLL_TIME);
            }
        };
        windCommandLocal.runnable = runnablePollPelnevik;
        // Runs the first local fetch now; the runnable then repeats it every POLL_TIME.
        runnablePollPelnevik.run();

        // Meteo polling only starts after a cookie exists. If the cookie fetch yields none, it is
        // tried again after POLL_TIME.
        if (windCommandNorden.cookiesHeader == null) {
            new getCookieTask().execute(windCommandNorden);
        } else {
            runnablePollMeteo.run();
        }

        // Shows the last cached response at once, before the first fetch of this screen returns.
        AlturaRioApplication app = (AlturaRioApplication) getApplication();
        WindResponse re = app.windResponse;

        if (re != null) {
            updateWindInfoView(windCommandLocal, re);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes both poll loops and any pending cookie retry. Tasks already running still
        // finish, and their onPostExecute returns early once infoView is cleared below.
        handlerPoll.removeCallbacksAndMessages(null);
        // Cleared only when the command still points at this activity's views; if a newer instance
        // has already repointed it, its pointers are left alone.
        if (windCommandNorden.infoView == mWindNorden) {
            windCommandNorden.infoView = null;
            windCommandNorden.runnable = null;
        }
        if (windCommandLocal.infoView == mWindSunset) {
            windCommandLocal.infoView = null;
            windCommandLocal.infoView2 = null;
            windCommandLocal.runnable = null;
        }
        super.onDestroy();
    }


    /**
     * Also stores the response on the application so the next onCreate can show it at once.
     * infoView is filled from "ave" and infoView2 from "lp", each only when its section was read
     * to its last field (histo for ave, dir for lp), so an answer cut short leaves the panels as
     * they were.
     */
    public void updateWindInfoView(WindCommand command, WindResponse re) {
        AlturaRioApplication app = (AlturaRioApplication) getApplication();
        app.windResponse = re;

        if (re.ave != null && re.ave.histo != null) {
            command.infoView.updateInfo(re.ave.fecha, re.ave.avg, re.ave.dir);
            command.infoView.titleWindInfo.setText(re.ave.spotname);
            // The AVE1 history goes to mWindChart.
            loadChart(re.ave.histo);
        }
        if (re.lp != null && re.lp.dir != null) {
            command.infoView2.updateInfo(re.lp.fecha, re.lp.avg, re.lp.dir);
            command.infoView2.titleWindInfo.setText(re.lp.spotname);
            // If parsing stopped before NOR was read, norden.histo is still unset here and the
            // Norden chart keeps what it shows.
            if (re.norden != null && re.norden.histo != null)
                loadChartNorden(re.norden.histo);
        }
    }


    private class getCookieTask extends AsyncTask<WindCommand, Void, Void> {

        String cookie;
        String info;
        ArrayMap<String, Prono> pronos;
        /**
         * Created in the background and read in onPostExecute to see whether a cookie header was
         * captured.
         */
        AlturaFetchr alturaFetchr;
        WindCommand command;


        /**
         * The GET is made only for its side effect: AlturaFetchr captures the cookie header, and
         * the body is discarded. An IOException is logged, and onPostExecute tries again later.
         */
        @Override
        protected Void doInBackground(WindCommand... windCommands) {

            command = windCommands[0];
            alturaFetchr = new AlturaFetchr();
            try {
                alturaFetchr.getUrlString(command.urlGet);
            } catch (IOException ioe) {
                Log.e(TAG, "Failed to fetch URL: ", ioe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread. The cookie is copied to the shared command before the poll
            // runnable is started, only while that runnable is still this activity's: after a
            // recreation the new activity's own cookie fetch starts its loop.
            if (alturaFetchr.cookiesHeader != null) {
                command.cookiesHeader = alturaFetchr.cookiesHeader;
                if (command.runnable == runnablePollMeteo)
                    command.runnable.run();
            } else if (!isDestroyed()) {
                // The lambda captures the same shared command, so a later retry fills the cookie
                // on the object every activity uses.
                handlerPoll.postDelayed(() -> new getCookieTask().execute(command), POLL_TIME);
            }
        }
    }

    private class postMeteoTask extends AsyncTask<WindCommand, Void, Void> {
        WindCommand command;
        Button mButton;

        String date;
        String wind;
        String gust;
        String spotName;
        String orient;
        String ok;

        /**
         * Only the first five parse slots are read. If slot 0 is null, the fields stay null and
         * onPostExecute leaves the view as it is.
         */
        @Override
        protected Void doInBackground(WindCommand... windCommands) {

            command = windCommands[0];
            String result;

            try {
                AlarmPost post = new AlarmPost();
                // Cookie and headers are copied from the shared command on each request, so a
                // cookie obtained after the command was built is still sent.
                post.cookiesHeader = command.cookiesHeader;
                post.headers = command.headers;
                result = post.postUrlString(command.urlPost, command.params);

                // Slots map as 0 date, 1 wind, 2 gust, 3 spot name, 4 orientation.
                String[] response = command.parseJson(result);
                if (response[0] != null) {
                    date = response[0];
                    wind = response[1];
                    gust = response[2];
                    spotName = response[3];
                    orient = response[4];
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Failed to fetch URL: ", ioe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // A failed fetch or parse keeps the last reading; so does a screen already destroyed.
            if (date == null || command.infoView == null)
                return;
            // The panel receives date, wind and orientation; gust is parsed but not passed on.
            command.infoView.updateInfo(date, wind, orient);
            command.infoView.titleWindInfo.setText(spotName);
        }
    }

    private class postPelnevikTask extends AsyncTask<WindCommandLocal, Void, Void> {
        WindCommandLocal command;
        Button mButton;
        WindResponse re;
        String ok;

        @Override
        protected Void doInBackground(WindCommandLocal... windCommands) {

            command = windCommands[0];
            String result;

            try {
                AlarmPost post = new AlarmPost();
                result = post.postUrlString(command.urlPost, command.params);

                // parseJsonWind returns a response even when parsing fails, so re stays null only
                // when the POST itself threw.
                re = command.parseJsonWind(result);
            } catch (IOException ioe) {
                Log.e(TAG, "Failed to fetch URL: ", ioe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (re == null || command.infoView == null) {
                return;
            }
            updateWindInfoView(command, re);
        }
    }


    @Override
    public void requestPermissionForShare(WindInfoView view) {
        viewOnRequestPermission = view;
        // A runtime request exists only from API 23; the request code 770 is the one
        // onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 770);
        }
    }

    @Override
    public void openChooser(Intent shareIntent) {
        // Request code 10 is not handled in this activity.
        startActivityForResult(Intent.createChooser(shareIntent, "Altura del rio"), 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 770: {
                // A denial, or an empty result from a cancelled request, shares nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (viewOnRequestPermission != null) {
                        viewOnRequestPermission.shareMainView();
                        viewOnRequestPermission = null;
                    }
                }
                return;
            }
        }
    }

    @Override
    public boolean shouldRequestPermissionRationale() {
        // Lets a panel decide whether to explain why storage access is needed before requesting
        // it.
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * One bar per history entry, with x set to the index and height set to field a; a three-entry
     * history gives bars at x 0, 1 and 2.
     */
    void loadChart(Wind[] vientos) {
        List<BarEntry> chartEntries = new ArrayList<>();
        for (int i = 0; i < vientos.length; i++) {
            chartEntries.add(new BarEntry(i, vientos[i].a));
        }
        makeChart(mWindChart, chartEntries, "Intensidad en nudos - San Isidro", vientos);
    }

    void loadChartNorden(Wind[] vientos) {
        List<BarEntry> chartEntries = new ArrayList<>();
        for (int i = 0; i < vientos.length; i++) {
            chartEntries.add(new BarEntry(i, vientos[i].a));
        }
        makeChart(mWindChartNorden, chartEntries, "Intensidad en nudos - Pilote Norden", vientos);
    }

    /**
     * The description shows the last entry's time, or nothing for an empty history.
     */
    void makeChart(BarChart chart, List<BarEntry> chartEntries, String label, final Wind[] vientos) {
        // Resets the zoom from a previous load, so the zoom by 2 below starts again from the full
        // view on each ten-minute refresh.
        chart.fitScreen();
        chart.invalidate();

        BarDataSet dataSet = new BarDataSet(chartEntries, label);

        dataSet.setColor(ContextCompat.getColor(this, R.color.barchart));
        dataSet.setValueTextColor(Color.LTGRAY);
        dataSet.setValueTextSize(16f);
        dataSet.setHighlightEnabled(false);

        // Bar values are drawn truncated to whole numbers: 12.7 shows as "12".
        ValueFormatter valueFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) (value));
            }
        };
        dataSet.setValueFormatter(valueFormatter);


        BarData data = new BarData(dataSet);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setEnabled(true);
        leftAxis.setTextSize(12f);
        leftAxis.setTextColor(Color.WHITE);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(12f);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineWidth(4f);
        xAxis.setAxisLineColor(ContextCompat.getColor(this, R.color.marron));
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setCenterAxisLabels(true);

        xAxis.setValueFormatter(new ValueFormatter() {
            private SimpleDateFormat mFormat = new SimpleDateFormat("dd/MM HH:mm");
            private SimpleDateFormat mFormat2 = new SimpleDateFormat("HH:mm");


            @Override
            public String getFormattedValue(float value) {

                // "value" represents the position of the label on the axis
                int i = (int) value;
                // Each axis position maps to its entry's time t in milliseconds. The first label
                // and the last two labels show the day, while the others show only the time; with
                // 10 entries, indices 0, 8 and 9 get "dd/MM HH:mm". Positions outside the history
                // show "0".
                if ((i >= 0) && (i < vientos.length)) {
                    long timeMillis = vientos[i].t;
                    Date date = new Date(timeMillis);
                    return (i == 0 || i >= vientos.length - 2) ? mFormat.format(date) : mFormat2.format(date);
                } else {
                    return "0";
                }
            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Description desc = chart.getDescription();
        desc.setText(vientos.length == 0 ? "" : sdf.format(new Date(vientos[vientos.length - 1].t)));
        desc.setTextSize(14f);
        desc.setTextColor(Color.CYAN);

        // The marker is attached but not drawn, because setDrawMarkers(false) and disabled
        // highlighting keep it hidden.
        RioMarkerView mv = new RioMarkerView(this, R.layout.rio_marker_view);

        Legend legend = chart.getLegend();
        legend.setTextSize(16f);
        legend.setTextColor(Color.WHITE);
        legend.setFormSize(10f);
        legend.setForm(Legend.LegendForm.CIRCLE);

        chart.setMarker(mv);
        chart.setDrawMarkers(false);
        chart.setGridBackgroundColor(ContextCompat.getColor(this, R.color.clarito));
        chart.setData(data);
        chart.setNoDataText("Cargando datos...");
        // Zooms in twofold horizontally and scrolls so x = 12 is at the left edge; for a 24-entry
        // history this shows roughly the later half.
        chart.zoom(2, 1, 0, 0);
        chart.moveViewToX(12);

        // Redraws the chart with the new data and axis settings.
        chart.invalidate();

    }
}
