package com.pelnevik.alturario;

import android.os.Looper;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelnevik.alturario.billing.BillingClientWrapper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlinx.coroutines.flow.MutableStateFlow;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** What the premium screens' tests share: purchases pushed into the app's billing wrapper, and the main screen's pages. */
public abstract class ScreenTest extends StandInTest {
    /**
     * Monthly product ids that the view model's branches look for.
     */
    static final String DIQUE = "com.pelnevik.alturario.dique.mensual", SANISIDRO = "com.pelnevik.alturario.sanisidro.mensual";


    /** The main screen, laid out; stop it at the end (pause().stop()) so its stations' polls end with the test. */
    static ActivityController<TabStationActivity> mainScreen() {
        ActivityController<TabStationActivity> main = Robolectric.buildActivity(TabStationActivity.class).setup();
        idle();
        return main;
    }

    static BillingClientWrapper billing() {
        return KoinJavaComponent.get(BillingClientWrapper.class);
    }

    /** A completed purchase as Play would report it: the test's own call into the wrapper's listener. */
    static void buy(String sku, String token, boolean autoRenewing) throws Exception {
        billing().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                new ArrayList<>(List.of(purchase(sku, token, autoRenewing))));
        // The idle lets observers take the purchase before the caller asserts.
        idle();
    }

    static Purchase purchase(String sku, String token, boolean autoRenewing) throws Exception {
        // Built from JSON with an empty signature, as purchased (state 0) and already
        // acknowledged.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.pelnevik.alturario\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"autoRenewing\":" + autoRenewing
                + ",\"acknowledged\":true}", "");
    }

    @SuppressWarnings("unchecked")
    static <T> MutableStateFlow<T> billingFlow(String name) throws Exception {
        // Private backing fields are looked up by name, so renaming one fails only at run time.
        Field f = BillingClientWrapper.class.getDeclaredField(name);
        f.setAccessible(true);
        return (MutableStateFlow<T>) f.get(billing());
    }

    /** Runs the main looper a little past now: the first layout and dialog buttons' messages need it. */
    static void idle() {
        // 100 ms of looper time is enough for the posted layout and dialog messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A child fragment (R.id.fragment: the station, R.id.fragment2: its charts) of a main screen page. */
    @SuppressWarnings("unchecked")
    static <T> T child(TabStationActivity tabs, int page, int id) {
        ViewPager pager = tabs.findViewById(R.id.container);
        PageFragment p = (PageFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        return (T) p.getChildFragmentManager().findFragmentById(id);
    }
}
