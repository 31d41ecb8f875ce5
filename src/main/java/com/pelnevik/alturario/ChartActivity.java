/*
 * Draws three line charts, for height, temperature and humidity, from a JSON document fetched with
 * OkHttp from getChartUrl. The last body for each URL is cached statically and drawn at once in
 * onCreate while a fresh request runs. Gson parses each body into an Altura array, which is
 * reversed and turned into one entry list per measure, and makeChart styles and zooms every chart
 * the same way. onStart shows PreBuyDialog unless Dique is premium. Accepting opens
 * PremiumActivity, an OK result refetches, and any other result closes the screen.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.gson.Gson;
import com.pelnevik.alturario.chart.Altura;
import com.pelnevik.alturario.chart.Data;
import com.pelnevik.alturario.chart.RioMarkerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChartActivity  extends AppCompatActivity implements PreBuyDialog.PreDialogListener {

    /**
     * These three charts are bound in onCreate, and each gets its own entry list in loadCharts.
     */
    LineChart chart;
    LineChart chartTemp;
    LineChart chartHum;
    ProgressBar mProgressBar;
    /**
     * Holds the parsed values in reverse of JSON order. The x-axis formatter reads it by index, so
     * it must match the data currently drawn.
     */
    Altura[] alturas;
    public int count = 3;
    /**
     * Request code for PremiumActivity, checked in onActivityResult.
     */
    public final static int PREMIUM_RESULT_CODE = 45;
    static final String TAG = "PHOTO";
    /**
     * Static, so it survives across instances and a reopened screen draws the last response at
     * once while a new request runs. Kept per URL, so ChartRPActivity has its own.
     */
    static final Map<String, String> jsonResult = new ConcurrentHashMap<>();

    public static Intent getIntent(Context context) {
        return new Intent(context, ChartActivity.class);
    }

    /** The data this screen charts; ChartRPActivity gives its own. */
    protected String getChartUrl() {
        return "https://www.riodata.example/rio/chartj.php";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        chart = findViewById(R.id.chartLayoutAltura);
        chartTemp = findViewById(R.id.chartLayoutTemperatura);
        chartHum = findViewById(R.id.chartLayoutHumedad);

        chart.setNoDataText("Cargando datos de altura...");
        chartTemp.setNoDataText("Cargando datos de temperatura...");
        chartHum.setNoDataText("Cargando datos de humedad...");
        mProgressBar = findViewById(R.id.progressBar);
        // loadCharts hides the progress bar, so the lines below show it again while the refresh is
        // running.
        if (jsonResult.get(getChartUrl()) != null)
            loadCharts(jsonResult.get(getChartUrl()));
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);

        getJsonChart();
    }

    /**
     * OkHttp runs these callbacks on a background thread, so each view change goes through
     * runOnUiThread.
     */
    private void getJsonChart() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(getChartUrl())
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read, and so consumed, before the status check.
                String json = response.body().string();
                // A non-success answer is handled as a failure: the progress bar is hidden and its
                // body is never cached.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }
                // Written from the background thread; the ConcurrentHashMap allows this alongside
                // reads from the UI thread.
                jsonResult.put(getChartUrl(), json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("POST", json);
                        loadCharts(json);
                    }
                });
            }
        });
    }

    public void onCloseClick(View v) {
        finish();
    }

    public void onRPClick(View v) {
        startActivity(ChartRPActivity.getIntent(this));
    }

    /**
     * With no altura the charts are drawn empty and without a description date.
     */
    public void loadCharts(String json) {

        mProgressBar.setIndeterminate(false);
        mProgressBar.setVisibility(View.INVISIBLE);

        // alturas is replaced before any entries are built, so the charts and the axis formatter
        // use the same array.
        prepareData(json);

        List<Entry> entries = new ArrayList<Entry>();
        // The X value is the array index, not a time. The axis formatter maps the index back to a
        // date.
        for (int x =  0; x < alturas.length; x++) {
            entries.add(new Entry(x, alturas[x].a));
        }
        makeChart(chart, entries, "Altura en cm");

        List<Entry> entriesTemp = new ArrayList<Entry>();
        for (int x =  0; x < alturas.length; x++) {
            entriesTemp.add(new Entry(x, alturas[x].t));
        }
        makeChart(chartTemp, entriesTemp, "Temperatura");

        List<Entry> entriesHum = new ArrayList<Entry>();
        for (int x =  0; x < alturas.length; x++) {
            entriesHum.add(new Entry(x, alturas[x].h));
        }
        makeChart(chartHum, entriesHum, "Humedad");
    }

    /**
     * Gson maps the JSON onto Data, and only its alturas array is kept.
     */
    Altura[] parseJson(String jsontxt) {
        Gson gson = new Gson();
        Data data = gson.fromJson(jsontxt, Data.class);
        return data.alturas;
    }
    /**
     * Copies the parsed array in reverse order, so [A, B, C] becomes [C, B, A].
     */
    void prepareData(String jsontxt) {
        Altura[] auxAlturas = parseJson(jsontxt);
        alturas = new Altura[auxAlturas.length];
        for (int x = 0; x < auxAlturas.length; x++) {
            alturas[x] = auxAlturas[auxAlturas.length - x - 1];
        }
    }
    void makeChart(LineChart chart, List<Entry> entries, String name) {
        // Clears any earlier zoom first. zoom below scales relative to the current state, and a
        // chart can be drawn twice, once from the cache and once from the fresh data.
        chart.fitScreen();
        chart.invalidate();
        LineDataSet lineDataSet = new LineDataSet(entries, name);
        lineDataSet.setColor(ContextCompat.getColor(this, R.color.chartline));
        lineDataSet.setValueTextColor(Color.BLACK);
        lineDataSet.setValueTextSize(15.0f);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setCubicIntensity(0.2f);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setFillColor(ContextCompat.getColor(this,R.color.chartplain));
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillAlpha(255);
        lineDataSet.setLineWidth(4.0f);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setDrawVerticalHighlightIndicator(false);
        lineDataSet.setHighlightEnabled(false);
        // Point labels show the value cut to an integer, so 12.7 shows as "12".
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int)value);
            }
        });

        LineData lineData = new LineData(lineDataSet);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        // The axis starts at 0, or lower when a value is negative (e.g. a temperature below zero).
        leftAxis.setAxisMinimum(Math.min(0f, lineData.getYMin()));
        leftAxis.setEnabled(true);
        leftAxis.setTextSize(12.0f);
        leftAxis.setTextColor(Color.WHITE);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis bottomAxis  = chart.getXAxis();
        bottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        bottomAxis.setTextSize(12.0f);
        bottomAxis.setDrawAxisLine(true);
        bottomAxis.setAxisLineWidth(4f);
        bottomAxis.setAxisLineColor(ContextCompat.getColor(this, R.color.marron));
        bottomAxis.setDrawGridLines(true);
        bottomAxis.setTextColor(Color.WHITE);
        bottomAxis.setCenterAxisLabels(true);

        // Positions outside the data are labelled "0". The first index and the last two show the
        // day and the time, and the rest show only the time.
        bottomAxis.setValueFormatter(new ValueFormatter() {
            private SimpleDateFormat mFormat = new SimpleDateFormat("dd/MM HH:mm");
            private SimpleDateFormat mFormat2 = new SimpleDateFormat("HH:mm");

            @Override
            public String getFormattedValue(float value) {
                int index = (int)value;
                if (index < 0 || index >= alturas.length)
                    return "0";
                // x holds seconds since the epoch
                Date date = new Date(alturas[index].x * 1000);
                // With 10 entries, indexes 0, 8 and 9 get the "dd/MM HH:mm" form.
                if (index == 0 || index >= alturas.length - 2)
                    return mFormat.format(date);
                return mFormat2.format(date);
            }
        });

        SimpleDateFormat mFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Description desc = chart.getDescription();
        // Shows the date of the last element, which was the first one in the JSON. With no data,
        // any earlier text stays.
        if (alturas.length > 0)
            desc.setText(mFormat.format(new Date(alturas[alturas.length - 1].x * 1000)));
        desc.setTextSize(14.0f);

        RioMarkerView mv = new RioMarkerView(this, R.layout.rio_marker_view);
        Legend l = chart.getLegend();
        l.setTextSize(16f);
        l.setFormSize(10f);
        l.setForm(Legend.LegendForm.CIRCLE);
        chart.setMarker(mv);
        // The marker view is attached, but markers are not drawn.
        chart.setDrawMarkers(false);
        chart.setGridBackgroundColor(ContextCompat.getColor(this,R.color.clarito));
        chart.setBackgroundResource(R.drawable.gradientchart);
        chart.setData(lineData);
        chart.setNoDataText("Cargando datos...");
        // Doubles the X scale from the origin and then scrolls so the view starts at index 12.
        chart.zoom(2.0f,1f,0,0);
        chart.moveViewToX(4.0f * 3);
        chart.invalidate();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so coming back from PremiumActivity checks the status again.
        if (!MainActivity.isPremium(this, Estacion.Dique))
            new PreBuyDialog().show(getSupportFragmentManager(), "prebuy");
    }

    /**
     * The result of PremiumActivity arrives in onActivityResult under PREMIUM_RESULT_CODE.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        startActivityForResult(PremiumActivity.getIntent(this, Estacion.Dique), PREMIUM_RESULT_CODE);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining the dialog closes the chart screen.
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK closes the screen. An OK result under PREMIUM_RESULT_CODE
        // fetches the data again.
        if (resultCode == RESULT_OK) {
            if (requestCode == PREMIUM_RESULT_CODE) {
                getJsonChart();
           }
        } else finish();
    }
}
