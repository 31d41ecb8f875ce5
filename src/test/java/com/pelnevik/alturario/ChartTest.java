package com.pelnevik.alturario;

import alturario.standin.StandInServer.Reading;
import android.content.Intent;
import android.view.View;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartTest extends ScreenTest {


    /** The readings a chart shows, oldest first. */
    static List<Reading> charted(String sensor) {
        List<Reading> all = server.readings(sensor).stream().sorted(Comparator.comparingLong(Reading::time)).collect(Collectors.toList());
        return all.subList(Math.max(0, all.size() - 24), all.size());
    }

    static Entry entry(LineChart chart, int i) {
        DataSet<?> set = chart.getData().getDataSets().get(0);
        return set.getEntryForIndex(i < 0 ? set.getEntryCount() + i : i);
    }

    /** True once the three charts show the sensor's readings, oldest at the left. */
    static boolean shows(LineChart level, LineChart temp, LineChart hum, String sensor) {
        List<Reading> r = charted(sensor);
        Reading newest = r.get(r.size() - 1);
        return level.getData() != null && level.getData().getEntryCount() == r.size()
                && entry(level, 0).getY() == r.get(0).level() && entry(level, -1).getY() == newest.level()
                && entry(temp, -1).getY() == Math.round(newest.temp()) && entry(hum, -1).getY() == Math.round(newest.hum());
    }

    static String format(String pattern, Reading r) {
        return new SimpleDateFormat(pattern).format(new Date(r.time() * 1000));
    }

    @Test
    public void stationChartsLoadChartajOncePremium() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        ChartFragment dique = child(tabs, 0, R.id.fragment2);
        ChartFragment sanIsidro = child(tabs, 1, R.id.fragment2);
        assertEquals(View.VISIBLE, dique.preBuyView.getVisibility());
        buy(DIQUE, "d", true);
        waitFor(() -> shows(dique.chart, dique.chartTemp, dique.chartHum, "GII1"));
        assertEquals(View.GONE, dique.preBuyView.getVisibility());
        assertEquals(View.VISIBLE, sanIsidro.preBuyView.getVisibility());

        // Date on the first label and the last two, time only between, "0" outside the data.
        List<Reading> r = charted("GII1");
        int n = r.size();
        ValueFormatter labels = dique.chart.getXAxis().getValueFormatter();
        assertEquals(format("dd/MM HH:mm", r.get(0)), labels.getFormattedValue(0));
        assertEquals(format("HH:mm", r.get(1)), labels.getFormattedValue(1));
        assertEquals(format("HH:mm", r.get(n - 3)), labels.getFormattedValue(n - 3));
        assertEquals(format("dd/MM HH:mm", r.get(n - 2)), labels.getFormattedValue(n - 2));
        assertEquals(format("dd/MM HH:mm", r.get(n - 1)), labels.getFormattedValue(n - 1));
        assertEquals("0", labels.getFormattedValue(-1));
        assertEquals("0", labels.getFormattedValue(n));
        assertEquals(format("dd/MM/yyyy HH:mm", r.get(n - 1)), dique.chart.getDescription().getText());
        main.pause().stop();
    }

    @Test
    public void chartScreensLoadChartsAndChartjOncePremium() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        tabs.findViewById(R.id.buttonChart).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        buy(DIQUE, "d", true);
        tabs.findViewById(R.id.buttonChart).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChartRPActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        ChartActivity rp = Robolectric.buildActivity(ChartRPActivity.class, intent).setup().get();
        waitFor(() -> shows(rp.chart, rp.chartTemp, rp.chartHum, "AVE1"));

        MainActivity classic = Robolectric.buildActivity(MainActivity.class).setup().get();
        classic.findViewById(R.id.buttonChart).performClick();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(classic).getNextStartedActivity()).setup().get();
        waitFor(() -> shows(chart.chart, chart.chartTemp, chart.chartHum, "GII1"));
        assertNull(chart.getSupportFragmentManager().findFragmentByTag("prebuy"));
        chart.onRPClick(null);
        assertEquals(ChartRPActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
    }
}
