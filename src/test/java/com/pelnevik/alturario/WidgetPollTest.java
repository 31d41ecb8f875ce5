/*
 * Checks RioAppWidget's text from stored preferences, from ALTURA_CHANGED broadcasts and after the
 * process restarts, and checks PollService runs started the way their alarm starts them.
 * runScheduledPoll sets the alarm, takes the intent saved in its PendingIntent from the shadow
 * alarm manager, and runs the service with that intent until it stops itself. levelBroadcasts
 * counts every ALTURA_CHANGED the app has sent during the test.
 */
package com.pelnevik.alturario;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetPollTest extends StandInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private String widgetText(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
    }

    /** Runs PollService as its alarm (set as MainActivity sets it) starts it, until it stops itself. */
    private void runScheduledPoll() throws InterruptedException {
        // setServiceAlarm(true) must come first, because the intent is taken from the scheduled
        // alarm.
        PollService.setServiceAlarm(app, true);
        Intent scheduled = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        // Runs create, then startCommand with flags 0 and start id 1, as the system would.
        PollService service = Robolectric.buildService(PollService.class, scheduled).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private long levelBroadcasts() {
        // Counts all of the test's broadcasts, so a later call still includes the earlier ones.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> RioAppWidget.ALTURA_CHANGED.equals(i.getAction())).count();
    }

    @Test
    public void widgetShowsStoredAndBroadcastLevelsAndOpensMainScreen() throws Exception {
        // The stored GII1 level, which the widget falls back to when its in-memory level is 0.
        app.getSharedPreferences("ALTURARIO", 0).edit().putInt("Altura.i.GII1", 123).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, RioAppWidget.class)));
        // The broadcast is delivered on the main looper, and idle runs it before the widget is
        // made.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int id = widgets.createWidget(RioAppWidget.class, R.layout.rio_app_widget);
        assertEquals("123", widgetText(id));

        // An explicit broadcast whose ALTURA_EXTRA of 150 replaces the shown 123.
        app.sendBroadcast(new Intent(app, RioAppWidget.class).setAction("ALTURA_CHANGED").putExtra("ALTURA_EXTRA", 150));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("150", widgetText(id));

        widgets.getViewFor(id).findViewById(R.id.buttonAppWidget).performClick();
        assertEquals(TabStationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        RioAppWidget.altura = 0;  // the app's process was killed and started again: the periodic update
        // Because altura was reset to 0, onUpdate draws from preferences, so 123 shows again
        // rather than 150.
        new RioAppWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals("123", widgetText(id));
    }

    @Test
    public void scheduledPollSendsTheGii1LevelToTheWidget() throws Exception {
        int id = widgets.createWidget(RioAppWidget.class, R.layout.rio_app_widget);
        server.addReading("GII1", 142, 20, 60, 1);
        runScheduledPoll();
        // The widget update arrives through the app, so it is waited for as well.
        waitFor(() -> widgetText(id).equals("142"));
    }

    @Test
    public void pollSendsNothingOfflineOrAtLevelZero() throws Exception {
        // A level of 0 sends no broadcast.
        server.addReading("GII1", 0, 20, 60, 1);
        runScheduledPoll();
        assertEquals(0, levelBroadcasts());

        server.addReading("GII1", 131, 20, 60, 1);
        // With no active network the poll sends nothing, even though 131 waits on the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runScheduledPoll();
        // The count is still 0 across both runs, because levelBroadcasts counts every broadcast in
        // the test.
        assertEquals(0, levelBroadcasts());
    }
}
