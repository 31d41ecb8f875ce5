/*
 * Robolectric tests of application start-up and of push-token handling, run against the server
 * that StandInTest provides. The first test checks what the Application has set up on create (Koin
 * context, EventBus registration, tide repository, stored user id) and the data it fetches
 * afterwards, then checks that the main screen's pager holds the two station pages. The second
 * test calls MyFirebaseService.onNewToken twice and rebuilds the Application by hand in between.
 * It then checks the token.php and notifica.php posts that the server received under the user id.
 */
package com.pelnevik.alturario;

import alturario.standin.StandInServer;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.pelnevik.alturario.notification.MyFirebaseService;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {

    @Test
    public void applicationStartsAndMainScreenHasBothStations() throws Exception {
        // Robolectric has already run the Application's onCreate before the test body, so Koin,
        // the EventBus registration and the user id can be checked without starting anything.
        AlturaRioApplication app = (AlturaRioApplication) RuntimeEnvironment.getApplication();
        assertNotNull(GlobalContext.INSTANCE.getOrNull());
        assertTrue(EventBus.getDefault().isRegistered(app));
        assertNotNull(app.getTideRepository());
        // The static user id must match the copy kept in preferences under UUID_KEY, because the
        // restart in the next test rebuilds the id from that copy.
        assertEquals(AlturaRioApplication.uniqueUserId, PrefUtil.Companion.getString(app, AlturaRioApplication.UUID_KEY));
        // Tides, dollar rate and wind arrive after start-up, so all three fields must be set
        // before any of them is read.
        waitFor(() -> app.allTides != null && app.dolarRate != null && app.windResponse != null);
        assertFalse(app.allTides.isEmpty());
        assertEquals(880.5, app.dolarRate.Rate, 0.001);
        assertEquals("San Isidro", app.windResponse.ave.spotname);
        assertEquals("La Plata", app.windResponse.lp.spotname);

        // setup() takes the activity through create, start and resume, so the pager and its
        // adapter exist when they are read.
        ActivityController<TabStationActivity> controller = Robolectric.buildActivity(TabStationActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.container);
        // Page 0 must be the Dique page and page 1 the San Isidro page.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof PageDiqueFragment);
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof PageSanisidroFragment);
        controller.pause().stop(); // its stations' polls stop with it
    }

    @Test
    public void pushTokenIsPostedAndKeptWithTheUserIdAndANewOneResendsTheAlarms() throws Exception {
        AlturaRioApplication app = (AlturaRioApplication) RuntimeEnvironment.getApplication();
        // Saved before the restart below clears the static field, so the id restored from
        // preferences can be compared with it.
        String uid = AlturaRioApplication.uniqueUserId;
        Robolectric.buildService(MyFirebaseService.class).create().get().onNewToken("token-1");
        // A TOKEN_LEVEL_NOTIF_SENT value of 1 is the sign that the first token was handled; the
        // posts are read only after that.
        waitFor(() -> PrefUtil.Companion.getInt(app, AlturaRioApplication.TOKEN_LEVEL_NOTIF_SENT, 0) == 1);
        // No token was kept before, so "old" is empty, and the user id goes with the token as uid.
        assertEquals(Map.of("token", "token-1", "old", "", "uid", uid), last(uid, "/rio/token.php").fields());
        assertEquals("token-1", PrefUtil.Companion.getString(app, AlturaRioApplication.TOKEN_KEY));

        // A restart: the Application starts again over the preferences it kept.
        DefaultContextExtKt.stopKoin();
        // Koin is stopped and the EventBus registration dropped so that the second onCreate can
        // start Koin and register again, since both refuse a second start; the id is nulled so
        // that only preferences can bring it back.
        EventBus.getDefault().unregister(app);
        AlturaRioApplication.uniqueUserId = null;
        app.onCreate();
        assertEquals(uid, AlturaRioApplication.uniqueUserId);

        // With level alarms set (LevelActivity's keys), a new token sends them again to notifica.php.
        app.getSharedPreferences("ALTURARIO", 0).edit().putFloat("AlarmaYAltura.f", 100f)
                .putFloat("LowAlarmaYAltura.f", 300f).putInt("DiferenciaAlturaCM.i", 12).commit();
        // The main screen is built so its Dique page is present and laid out when the second token
        // arrives.
        ActivityController<TabStationActivity> main = Robolectric.buildActivity(TabStationActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.container);
        waitFor(() -> pager.getChildCount() == 2);   // laid out, so the Dique page can place the alarms
        Robolectric.buildService(MyFirebaseService.class).create().get().onNewToken("token-2");
        // The first token.php post is still in the list, so the wait is for a second one under the
        // same id.
        waitFor(() -> server.posts(uid).stream().filter(p -> p.path().equals("/rio/token.php")).count() == 2);
        // The second token post carries the previously kept token as "old".
        assertEquals("token-1", last(uid, "/rio/token.php").fields().get("old"));
        Map<String, String> alarm = last(uid, "/rio/notifica.php").fields();
        assertEquals("token-2", alarm.get("t"));
        assertEquals("12", alarm.get("d"));
        // AlarmaYAltura.f 100 lies above LowAlarmaYAltura.f 300 on screen, where Y grows downward,
        // so the high alarm a must come out greater than the low alarm l.
        assertTrue(Integer.parseInt(alarm.get("a")) > Integer.parseInt(alarm.get("l")));
        main.pause().stop();
    }

    /**
     * Waits until at least one post to path exists, then returns the newest one: reduce((a, b) ->
     * b) keeps the last element in list order, and the earlier wait means get() has an element.
     */
    private static StandInServer.Post last(String uid, String path) throws Exception {
        waitFor(() -> server.posts(uid).stream().anyMatch(p -> p.path().equals(path)));
        List<StandInServer.Post> posts = server.posts(uid);
        return posts.stream().filter(p -> p.path().equals(path)).reduce((a, b) -> b).get();
    }
}
