package com.pelnevik.alturario;

import androidx.viewpager.widget.ViewPager;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {

    @Test
    public void applicationStartsAndMainScreenHasBothStations() throws Exception {
        AlturaRioApplication app = (AlturaRioApplication) RuntimeEnvironment.getApplication();
        assertNotNull(GlobalContext.INSTANCE.getOrNull());
        assertTrue(EventBus.getDefault().isRegistered(app));
        assertNotNull(app.getTideRepository());
        assertEquals(AlturaRioApplication.uniqueUserId, PrefUtil.Companion.getString(app, AlturaRioApplication.UUID_KEY));
        waitFor(() -> app.allTides != null);
        assertFalse(app.allTides.isEmpty());

        TabStationActivity activity = Robolectric.buildActivity(TabStationActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof PageDiqueFragment);
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof PageSanisidroFragment);
    }
}
