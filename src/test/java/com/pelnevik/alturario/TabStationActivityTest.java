package com.pelnevik.alturario;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabStationActivityTest extends StandInTest {
    /**
     * The test Application, cast where a test reads its wind or tide fields.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns page i as the pager's adapter hands it out; station() checks isAdded because that
     * page may not be attached yet.
     */
    private static PageFragment page(TabStationActivity a, int i) {
        return (PageFragment) ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.container)).getAdapter()).getItem(i);
    }

    private static StationFragment station(TabStationActivity a, int i) {
        PageFragment p = page(a, i);
        // Returns null until the page is added, so a wait can poll this before the pager has built
        // page 1; the station is the child fragment held in R.id.fragment.
        return p.isAdded() ? (StationFragment) p.getChildFragmentManager().findFragmentById(R.id.fragment) : null;
    }

    /**
     * Reads from the fragment's own view, which is null, and so throws here, until that view is
     * made.
     */
    private static String text(StationFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Formats the date the way the info line shows it: epoch seconds times 1000 gives the
     * milliseconds that Date takes, formatted in the JVM's default zone.
     */
    private static String date(long epochSeconds) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(epochSeconds * 1000));
    }

    /** Starts the main screen and waits until both stations show a polled reading. */
    private static ActivityController<TabStationActivity> start() throws InterruptedException {
        // setup() runs create, start and resume; the polls then answer on other threads, so
        // readings arrive only while waitFor steps the looper.
        ActivityController<TabStationActivity> c = Robolectric.buildActivity(TabStationActivity.class).setup();
        // The null and view checks come first so that text() is only reached once page 1 exists
        // with a view.
        waitFor(() -> station(c.get(), 1) != null && station(c.get(), 1).getView() != null
                && text(station(c.get(), 0), R.id.infoView).startsWith("Actualizado ")
                && text(station(c.get(), 1), R.id.infoView).startsWith("Actualizado "));
        return c;
    }

    @Test
    public void stationsShowTheirSensorKeepItAndShowFetchErrors() throws Exception {
        // Each reading is a station code, height, temperature, humidity and a last number; the
        // test expects the up arrow for 4.0 and the down arrow for -3.0.
        server.addReading("GII1", 137, 19.5, 70, 4.0);
        server.addReading("AVE1", 96, 23.4, 58, -3.0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is made before the screen starts, so the Dique height the screen shows can be
        // checked on the widget as well.
        int widget = widgets.createWidget(RioAppWidget.class, R.layout.rio_app_widget);
        AlturaRioApplication application = (AlturaRioApplication) app;
        // Waits for the Application's own wind fetch, because the San Isidro wind line must end
        // with its AVE average.
        waitFor(() -> application.windResponse != null);
        ActivityController<TabStationActivity> c = start();
        StationFragment dique = station(c.get(), 0), sanIsidro = station(c.get(), 1);
        // The last reading in each station's list is the newest, and its time is the one the info
        // line must show.
        long gii1Time = server.readings("GII1").get(server.readings("GII1").size() - 1).time();
        long aveTime = server.readings("AVE1").get(server.readings("AVE1").size() - 1).time();

        assertEquals("137", text(dique, R.id.alturaTextView));
        assertEquals("19,5 C", text(dique, R.id.tempView));
        assertEquals("70 %", text(dique, R.id.humView));
        assertEquals("Actualizado " + date(gii1Time), text(dique, R.id.infoView));
        assertEquals("Crecida moderada por sudestada", text(dique, R.id.msgView));
        assertEquals(R.drawable.arrowup, shadowOf(((android.widget.ImageView) dique.getView().findViewById(R.id.corrienteImageView)).getDrawable()).getCreatedFromResId());
        assertEquals("96", text(sanIsidro, R.id.alturaTextView));
        assertEquals("23,4 C", text(sanIsidro, R.id.tempView));
        assertEquals("58 %", text(sanIsidro, R.id.humView));
        assertEquals("Actualizado " + date(aveTime), text(sanIsidro, R.id.infoView));
        assertEquals("Sin novedades en San Isidro", text(sanIsidro, R.id.msgView));
        assertEquals(R.drawable.arrowdown, shadowOf(((android.widget.ImageView) sanIsidro.getView().findViewById(R.id.corrienteImageView)).getDrawable()).getCreatedFromResId());
        assertTrue(text(sanIsidro, R.id.textViewWind).endsWith(" " + application.windResponse.ave.avg + " nudos"));
        // The widget shows the Dique height, 137, not the San Isidro one.
        assertEquals("137", ((TextView) widgets.getViewFor(widget).findViewById(R.id.appwidget_text)).getText().toString());
        // The first screen is destroyed so that only the next start polls.
        c.pause().stop().destroy();

        // Next start, stand-in stopped but the online check answered: kept temperature and humidity, fetch error.
        server.stop();
        String port = System.getProperty("online.port");
        // Port 0 lets the system pick a free loopback port, and the backlog of 50 lets the check
        // connect without accept() ever being called.
        try (ServerSocket onlineCheck = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("online.port", String.valueOf(onlineCheck.getLocalPort()));
            TabStationActivity a = Robolectric.buildActivity(TabStationActivity.class).setup().get();
            waitFor(() -> station(a, 1) != null && station(a, 1).getView() != null);
            // The temperature and humidity from the first run, which are kept across starts while
            // the height falls back to --.
            String[] kept = {"19,5 C 70 %", "23,4 C 58 %"};
            for (int i = 0; i < 2; i++) {
                StationFragment s = station(a, i);
                // Each station fails on its own poll, so each one is waited for separately.
                waitFor(() -> text(s, R.id.infoView).equals("Sin actualizar por error de conexión"));
                assertEquals("--", text(s, R.id.alturaTextView));
                assertEquals(kept[i], text(s, R.id.tempView) + " " + text(s, R.id.humView));
            }
            // Closing the socket inside the try makes the online check fail; the
            // try-with-resources close at the end then does nothing.
            onlineCheck.close();
            // The check runs on the activity's timer, so this waits until the timer next fires and
            // finds the port refused.
            waitFor(() -> !a.isInternetConnected());
            // With no internet, a long press shows the sininternet string instead of fetching.
            station(a, 0).mAlturaRioView.performLongClick();
            assertEquals(a.getString(R.string.sininternet), text(station(a, 0), R.id.infoView));
        } finally {
            System.setProperty("online.port", port);
            startServer();
        }
    }

    @Test
    public void pagesLongPressAndLastPageForPremium() throws Exception {
        ActivityController<TabStationActivity> c = start();
        TabStationActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.container);
        // Next on page 0 and Prev on page 1 each move the pager one step.
        page(a, 0).getButtonNext().performClick();
        assertEquals(1, pager.getCurrentItem());
        page(a, 1).getButtonPrev().performClick();
        assertEquals(0, pager.getCurrentItem());

        // New readings for both stations that only a long press fetches, so the shown heights tell
        // whether a press updated.
        server.addReading("GII1", 150, 20, 60, 1);
        server.addReading("AVE1", 160, 20, 60, 1);
        station(a, 0).mAlturaRioView.performLongClick();
        waitFor(() -> text(station(a, 0), R.id.alturaTextView).equals("150"));
        // San Isidro is not premium yet, so its long press starts no update and getActualizando
        // stays false.
        station(a, 1).mAlturaRioView.performLongClick();
        assertFalse(station(a, 1).getActualizando());
        // Once San Isidro is premium, the same long press fetches 160.
        MainActivity.setPremium(a, Estacion.SanIsidro);
        station(a, 1).mAlturaRioView.performLongClick();
        waitFor(() -> text(station(a, 1), R.id.alturaTextView).equals("160"));

        Bundle state = new Bundle();   // a restore: the fragment manager brings the pages back
        // The state is saved before teardown and given to setup(state), which recreates the screen
        // as after a restore.
        c.saveInstanceState(state).pause().stop().destroy();
        c = Robolectric.buildActivity(TabStationActivity.class).setup(state);
        TabStationActivity r = c.get();
        // The fragment manager reattaches the restored pages, so the wait again checks that page 1
        // is added with a view.
        waitFor(() -> station(r, 1) != null && station(r, 1).getView() != null);
        page(r, 0).getButtonNext().performClick();
        assertEquals(1, ((ViewPager) r.findViewById(R.id.container)).getCurrentItem());
        // On the restored screen, the share button on page 1 still starts a chooser for a result.
        r.findViewById(R.id.buttonShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(r).getNextStartedActivityForResult().intent.getAction());
        MainActivity.setPremium(a, Estacion.SanIsidro);   // each start clears it until billing answers
        c.pause().stop().destroy();
        // With San Isidro premium, a fresh start opens on page 1.
        assertEquals(1, ((ViewPager) Robolectric.buildActivity(TabStationActivity.class).setup().get().findViewById(R.id.container)).getCurrentItem());
        // Estacion.Null clears premium, so a fresh start opens on page 0.
        MainActivity.setPremium(a, Estacion.Null);
        assertEquals(0, ((ViewPager) Robolectric.buildActivity(TabStationActivity.class).setup().get().findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void aPageGetsANewViewAndAClosedScreenStopsItsLoops() throws Exception {
        AlturaRioApplication application = (AlturaRioApplication) app;
        waitFor(() -> application.windResponse != null);
        // The screen must still start and reach its polled readings with this wind answer in
        // place.
        application.windResponse = new WindCommandLocal("", null).parseJsonWind("<html>");   // a wind answer that was no JSON
        ActivityController<TabStationActivity> c = start();
        // A page's view made again, as the pager does for pages out of reach: San Isidro registers again.
        newView(page(c.get(), 1));
        // After attach, isRegistered shows that the station registered with EventBus again for its
        // new view.
        assertTrue(EventBus.getDefault().isRegistered(station(c.get(), 1)));

        // Before the screen closes, one of the river view's loops sits in the main queue.
        assertTrue(riverLoopQueued());
        c.pause().stop().destroy();
        // Twenty seconds of looper time let any loop that would repost itself do so, so an empty
        // queue afterwards means destroy stopped the loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(riverLoopQueued());
        // cancelled() schedules a no-op task; an IllegalStateException means destroy cancelled the
        // timer.
        assertTrue(cancelled(c.get().timer));   // the online check's timer
    }

    /** True while the main looper holds one of the river view's self-posting loops. */
    private static boolean riverLoopQueued() throws Exception {
        // Walks the queue's private linked list, from mMessages along each Message's next field,
        // and matches a callback whose class name begins with AlturaView's name followed by
        // $inflateFields.
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(AlturaView.class.getName() + "$inflateFields"))
                return true;
        return false;
    }

    @Test
    public void notificationLaunchOpensNotificationActivity() {
        // A launch carrying the Notif.msg and Notif.type extras.
        Intent launch = new Intent(app, TabStationActivity.class).putExtra("Notif.msg", "Alerta 250 cm").putExtra("Notif.type", "NIVEL");
        TabStationActivity a = Robolectric.buildActivity(TabStationActivity.class, launch).setup().get();
        // The main screen passes both extras unchanged to NotificationActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alerta 250 cm", next.getStringExtra("Notif.msg"));
        assertEquals("NIVEL", next.getStringExtra("Notif.type"));
    }

    /**
     * NATIVE graphics really draw, so the shared JPEG has the pixels and size of the drawn view.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsTheVisibleFragmentAsJpeg() throws Exception {
        TabStationActivity a = start().get();
        // The URI the share intent must carry, built from the same FileProvider authority and file
        // the activity writes.
        Uri uri = FileProvider.getUriForFile(a, a.getString(R.string.file_provider_authority), a.mFile);
        View stationView = station(a, 0).mAlturaRioView.mMainView;
        View chartView = page(a, 0).getChildFragmentManager().findFragmentById(R.id.fragment2).getView();
        // The subject tells which view was shared: the height line for the station panel, and the
        // charts title once the page is scrolled to its bottom.
        String[] subjects = {"Altura del rio " + text(station(a, 0), R.id.alturaTextView) + " cm",
                "Altura del rio Graficos de Altura, Temperatura y Humedad"};
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.buttonShare).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(subjects[i], send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The file is written again on each share, and 0xFF 0xD8 starts every JPEG.
            byte[] bytes = Files.readAllBytes(a.mFile.toPath());
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
            Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            View shown = i == 0 ? stationView : chartView.findViewById(R.id.chart_layout);
            // The image's width and height must match those of the view the subject names.
            assertEquals(shown.getWidth() + "x" + shown.getHeight(), jpeg.getWidth() + "x" + jpeg.getHeight());
            ScrollView scroll = page(a, 0).pageScrollView;
            // Scrolling the page to the bottom of its content makes the chart the visible fragment
            // for the second share.
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        }
    }
}
