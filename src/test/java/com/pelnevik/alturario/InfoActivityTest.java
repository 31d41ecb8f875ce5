/*
 * Robolectric test of the info path: the main screen's info button opens InfoActivity, and its
 * legal and privacy buttons open LegalActivity and PrivacyActivity. Each screen is built from the
 * intent actually fired.
 */
package com.pelnevik.alturario;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.pelnevik.alturario.legal.LegalActivity;
import com.pelnevik.alturario.legal.PrivacyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest extends StandInTest {

    @Test
    public void infoButtonOpensInfoWhichOpensLegalAndPrivacy() {
        ActivityController<TabStationActivity> main = Robolectric.buildActivity(TabStationActivity.class).setup();
        main.get().findViewById(R.id.buttonInfo).performClick();
        main.pause().stop();   // its stations stop polling
        // The intent comes from the stopped main screen, and next checks its target class before
        // the intent is used.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next(main.get(), InfoActivity.class)).setup().get();

        info.findViewById(R.id.btnLegal).performClick();
        Robolectric.buildActivity(LegalActivity.class, next(info, LegalActivity.class)).setup();
        info.findViewById(R.id.btnPrivacy).performClick();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next(info, PrivacyActivity.class)).setup().get();
        RecyclerView text = privacy.findViewById(R.id.recyclerLongText);
        // The privacy text list must hold exactly two items.
        assertEquals(2, text.getAdapter().getItemCount());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click must be matched by
     * exactly one call to next.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
