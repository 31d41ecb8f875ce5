/*
 * Robolectric tests of the level, temperature and humidity charts, both in the station pages
 * (ChartFragment) and in ChartActivity and ChartRPActivity. charted and shows rebuild, from
 * server.readings, the window a chart should draw and compare it with the chart's entries, so each
 * test waits until shows holds. The tests check that charts stay behind the pre-buy view until
 * buy(...) and then load, the x-axis label rule, and that a 500 answer or an empty list leaves the
 * charts working. For the error case a raw TLS socket takes the server's place on port 443.
 */
package com.pelnevik.alturario;

import alturario.standin.StandInServer;
import alturario.standin.StandInServer.Reading;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartTest extends ScreenTest {


    /** The readings a chart shows, oldest first. */
    static List<Reading> charted(String sensor) {
        // Readings are sorted oldest first and only the newest 24 are kept: with 30 readings this
        // is subList(6, 30), and with 10 it is the whole list, because max clamps the start to 0.
        List<Reading> all = server.readings(sensor).stream().sorted(Comparator.comparingLong(Reading::time)).collect(Collectors.toList());
        return all.subList(Math.max(0, all.size() - 24), all.size());
    }

    /**
     * A negative i counts from the end: with 24 entries, -1 gives index 23.
     */
    static Entry entry(LineChart chart, int i) {
        DataSet<?> set = chart.getData().getDataSets().get(0);
        return set.getEntryForIndex(i < 0 ? set.getEntryCount() + i : i);
    }

    /** True once the three charts show the sensor's readings, oldest at the left. */
    static boolean shows(LineChart level, LineChart temp, LineChart hum, String sensor) {
        List<Reading> r = charted(sensor);
        Reading newest = r.get(r.size() - 1);
        // getData() is checked first because a chart has no data before its first answer.
        // Temperature and humidity are compared with rounded readings (18.4 gives 18), so those
        // charts are expected to draw whole numbers.
        return level.getData() != null && level.getData().getEntryCount() == r.size()
                && entry(level, 0).getY() == r.get(0).level() && entry(level, -1).getY() == newest.level()
                && entry(temp, -1).getY() == Math.round(newest.temp()) && entry(hum, -1).getY() == Math.round(newest.hum());
    }

    static String format(String pattern, Reading r) {
        // Reading.time is in epoch seconds and Date takes milliseconds, hence the factor of 1000;
        // the default time zone is used, as for the labels it is compared with.
        return new SimpleDateFormat(pattern).format(new Date(r.time() * 1000));
    }

    @Test
    public void stationChartsLoadChartajOncePremium() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        ChartFragment dique = child(tabs, 0, R.id.fragment2);
        ChartFragment sanIsidro = child(tabs, 1, R.id.fragment2);
        // Before buying, the Dique page shows its pre-buy view; buying DIQUE loads only the Dique
        // charts, so San Isidro's pre-buy view stays visible.
        assertEquals(View.VISIBLE, dique.preBuyView.getVisibility());
        buy(DIQUE, "d", true);
        waitFor(() -> shows(dique.chart, dique.chartTemp, dique.chartHum, "GII1"));
        assertEquals(View.GONE, dique.preBuyView.getVisibility());
        assertEquals(View.VISIBLE, sanIsidro.preBuyView.getVisibility());

        // Date on the first label and the last two, time only between, "0" outside the data.
        List<Reading> r = charted("GII1");
        int n = r.size();
        ValueFormatter labels = dique.chart.getXAxis().getValueFormatter();
        // With 24 readings, indices 0, 22 and 23 carry "dd/MM HH:mm" and indices 1 to 21 carry
        // "HH:mm"; indices outside 0..n-1, such as -1 or n, give "0".
        assertEquals(format("dd/MM HH:mm", r.get(0)), labels.getFormattedValue(0));
        assertEquals(format("HH:mm", r.get(1)), labels.getFormattedValue(1));
        assertEquals(format("HH:mm", r.get(n - 3)), labels.getFormattedValue(n - 3));
        assertEquals(format("dd/MM HH:mm", r.get(n - 2)), labels.getFormattedValue(n - 2));
        assertEquals(format("dd/MM HH:mm", r.get(n - 1)), labels.getFormattedValue(n - 1));
        assertEquals("0", labels.getFormattedValue(-1));
        assertEquals("0", labels.getFormattedValue(n));
        // The description shows the newest reading, including the year.
        assertEquals(format("dd/MM/yyyy HH:mm", r.get(n - 1)), dique.chart.getDescription().getText());
        main.pause().stop();
    }

    @Test
    public void chartScreensLoadChartsAndChartjOncePremium() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        tabs.findViewById(R.id.buttonChart).performClick();
        // Without premium, the chart button leads to PremiumActivity; after buying, it opens
        // ChartRPActivity, which charts AVE1 and not GII1.
        assertEquals(PremiumActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        buy(DIQUE, "d", true);
        tabs.findViewById(R.id.buttonChart).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChartRPActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is stopped before the chart screen is built, so its station polls end.
        main.pause().stop();
        ChartActivity rp = Robolectric.buildActivity(ChartRPActivity.class, intent).setup().get();
        waitFor(() -> shows(rp.chart, rp.chartTemp, rp.chartHum, "AVE1"));

        MainActivity classic = Robolectric.buildActivity(MainActivity.class).setup().get();
        classic.findViewById(R.id.buttonChart).performClick();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(classic).getNextStartedActivity()).setup().get();
        waitFor(() -> shows(chart.chart, chart.chartTemp, chart.chartHum, "GII1"));
        // After buying, ChartActivity adds no "prebuy" fragment, and onRPClick opens
        // ChartRPActivity even with a null view.
        assertNull(chart.getSupportFragmentManager().findFragmentByTag("prebuy"));
        chart.onRPClick(null);
        assertEquals(ChartRPActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chartsOutliveAnErrorAnswerAndAnEmptyOne() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        buy(DIQUE, "d", true);
        ChartFragment dique = child(main.get(), 0, R.id.fragment2);
        waitFor(() -> shows(dique.chart, dique.chartTemp, dique.chartHum, "GII1"));
        // The page fragment is kept so that newView can rebuild its view and make its charts ask
        // again.
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) main.get().findViewById(R.id.container)).getAdapter()).getItem(0);
        // Stopping the server frees port 443 for answerAllWith500.
        server.stop();
        try {
            AtomicInteger answered = new AtomicInteger();
            // try-with-resources closes the failing socket, which ends its accept loop, before
            // another server binds 443.
            try (ServerSocket failing = answerAllWith500(answered)) {
                newView(page);                      // its charts ask again: 500
                ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
                // Two counted chart requests are expected, one from the page and one from
                // ChartActivity; the invisible progress bar shows the activity has handled the
                // error.
                waitFor(() -> answered.get() >= 2 && chart.mProgressBar.getVisibility() == View.INVISIBLE);
                // Gives answers still in flight time to arrive before the charts are checked
                // again.
                Thread.sleep(300);
                newView(page);                      // the error text is not what it draws
                Robolectric.buildActivity(ChartActivity.class).setup();
                // After the 500 answers, the Dique charts still hold the earlier readings.
                assertTrue(shows(dique.chart, dique.chartTemp, dique.chartHum, "GII1"));
            }
            // A server with no readings answers an empty list.
            server = StandInServer.start(Files.createTempDirectory("empty"), Path.of(System.getProperty("standin.work")),
                    443, Integer.getInteger("online.port"));
            newView(page);
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
            // After an empty answer, both charts end with zero entries and keep none of the old
            // ones.
            waitFor(() -> dique.chart.getData().getEntryCount() == 0 && chart.chart.getData().getEntryCount() == 0);
            main.pause().stop();
        } finally {
            // Whatever server is running is stopped and the regular one restarted, even after a
            // failure, so later tests find it on 443.
            server.stop();
            startServer();
        }
    }

    /** In the stand-in's place, with its certificate: every request gets a 500 and a line of text; chart requests are counted. */
    private static ServerSocket answerAllWith500(AtomicInteger answered) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.work"), "standin.p12"))) {
            keys.load(in, StandInServer.PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, StandInServer.PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket s = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        // Each accepted connection gets one read of up to 8192 bytes. A read of -1 at end of
        // stream is clamped to 0 so the String is empty, and a request line containing
        // "/rio/chart" is counted.
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try (Socket c = s.accept()) {
                    byte[] request = new byte[8192];
                    if (new String(request, 0, Math.max(0, c.getInputStream().read(request))).contains("/rio/chart"))
                        answered.incrementAndGet();
                    // Content-Length 12 matches the 12 bytes of "server error". Connection: close
                    // agrees with the socket closing at the end of the try block; once s is
                    // closed, accept throws, the catch swallows it and the loop ends.
                    c.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 12\r\nConnection: close\r\n\r\nserver error".getBytes());
                } catch (IOException ignored) { }
            }
        });
        // A daemon thread does not keep the test JVM alive if the socket is never closed.
        t.setDaemon(true);
        t.start();
        return s;
    }
}
