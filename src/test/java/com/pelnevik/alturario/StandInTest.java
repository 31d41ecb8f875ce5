package com.pelnevik.alturario;

import alturario.standin.StandInServer;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test class starts the stand-in server before its Application is made (the app reaches it
 * through the hosts file and trust store that surefire's argLine names), and Koin, which the
 * Application starts once per process, is stopped after each test.
 */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The data and work folders come from system properties. The server listens on 443 and on
        // the port the app's online check uses.
        server = StandInServer.start(Path.of(System.getProperty("standin.data")),
                Path.of(System.getProperty("standin.work")), 443, Integer.getInteger("online.port"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Frames run only as waitFor moves the clock on: the river view's fish and floats repost
     * themselves for ever, so a choreographer that moves the clock itself never lets idle() end.
     */
    @Before
    public void pauseFrames() throws Exception {
        ShadowChoreographer.setPaused(true);
        // FileProvider keeps the folders of the first test that shared a file; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is cleared through reflection. The next
        // getUriForFile then reads this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopKoin() {
        DefaultContextExtKt.stopKoin();
    }

    /** Destroys a fragment's view and makes it again, as a pager does for a page out of reach. */
    protected static void newView(Fragment page) {
        // Detach and attach are two separate commitNow calls, so the view is destroyed before it
        // is made again.
        page.getParentFragmentManager().beginTransaction().detach(page).commitNow();
        page.getParentFragmentManager().beginTransaction().attach(page).commitNow();
    }

    /** True when the timer was cancelled: it then takes no more tasks. */
    protected static boolean cancelled(Timer timer) {
        // A cancelled Timer throws IllegalStateException on schedule. On a live timer, the probe
        // is only an empty task a minute away.
        try { timer.schedule(new TimerTask() { public void run() { } }, 60000); } catch (IllegalStateException e) { return true; }
        return false;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper a frame at a time, as the app's threads post to it, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each try moves the looper clock one 16 ms frame and sleeps 50 ms, so other threads can
        // post. After 200 tries (3.2 s of looper time, about 10 s real) the assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
