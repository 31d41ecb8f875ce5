/*
 * Sends two push messages straight into MyFirebaseService, level and forecast, and opens the
 * NotificationActivity that each one starts. For a level message, the test checks the title and
 * text layout, and that the "no more" button shows a toast and posts to the nonotif endpoint. It
 * also checks that OK opens the main screen and closes the notice. A forecast message must show
 * only its text, with that button gone.
 */
package com.pelnevik.alturario;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnevik.alturario.notification.MyFirebaseService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest extends StandInTest {

    @Test
    public void levelNoticeOpensItsScreenWhoseButtonsWork() throws Exception {
        NotificationActivity notice = receive("Rio Lujan: 250 cm", "NIVEL");
        assertEquals("Rio Lujan: 250 cm", text(notice, R.id.dialogTitle));
        // The message becomes the title, and the text joins the date field, whose trailing space
        // separates it, with a fixed alarm sentence.
        assertEquals("13/12 10:00 Ha superado el nivel de alarma", text(notice, R.id.dialogText));
        assertEquals(View.VISIBLE, notice.findViewById(R.id.buttonNoMore).getVisibility());

        notice.findViewById(R.id.buttonNoMore).performClick();
        assertEquals("No recibirá mas notificiones por nivel", ShadowToast.getTextOfLatestToast());
        // The opt-out post runs in the background, so the test polls the server's log for this
        // user's unique id.
        waitFor(() -> server.posts(AlturaRioApplication.uniqueUserId).stream().anyMatch(p -> p.path().equals("/rio/nonotif.php")));

        notice.findViewById(R.id.dialogOkButton).performClick();
        assertEquals(TabStationActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notice.isFinishing());

        NotificationActivity plain = receive("Marea alta en San Fernando", "PRONO");
        assertEquals("Marea alta en San Fernando", text(plain, R.id.dialogText));
        // For a forecast message the text is the message itself, and the "no more" button is
        // removed from the layout (GONE), not just hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.buttonNoMore).getVisibility());
    }

    private static NotificationActivity receive(String msg, String type) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/alturario");
        data.putString("Notif.msg", msg);
        data.putString("Notif.date", "13/12 10:00 ");
        data.putString("Notif.type", type);
        // The data bundle mimics an FCM topic message with the message, date and type keys. The
        // service is only created and called directly, with no real delivery, and must start the
        // notice screen on the application.
        Robolectric.buildService(MyFirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }
}
