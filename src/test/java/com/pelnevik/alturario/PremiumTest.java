/*
 * Checks the paid features. The chart page's pre-buy overlay opens the premium screen for San
 * Isidro. That screen prices the subscription from the app's dollar rate, enables its button once
 * product details reach the billing wrapper, and closes with RESULT_OK only when the purchase
 * covers its own station. The tests also check how the main view model turns the purchase lists
 * into one station, in a fixed order of branches. They check the pre-buy dialogs of two screens,
 * the payload check, and which stations each station includes.
 */
package com.pelnevik.alturario;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.FlowLiveDataConversions;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.pelnevik.alturario.viewmodel.TabStationViewModel;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlinx.coroutines.flow.MutableStateFlow;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends ScreenTest {

    @Test
    public void chartOverlayOpensPremiumScreenWhichBuysTheStation() throws Exception {
        AlturaRioApplication app = (AlturaRioApplication) RuntimeEnvironment.getApplication();
        // The premium price depends on app.dolarRate, so the test waits for the rate fetch to
        // finish first.
        waitFor(() -> app.dolarRate != null);
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        ChartFragment chart = child(tabs, 1, R.id.fragment2);
        assertEquals(View.VISIBLE, chart.preBuyView.getVisibility());
        chart.preBuyView.findViewById(R.id.buttonYesBuy).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        // Page 1's chart fragment asks for San Isidro, and the station is passed in the "ESTACION"
        // extra.
        assertEquals(Estacion.SanIsidro, intent.getSerializableExtra("ESTACION"));

        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        // The price is two times the rate, formatted with %3.0f. For example, a rate of 350.0
        // gives "$700 pesos".
        assertEquals(String.format("$%3.0f pesos", 2 * app.dolarRate.Rate), text(premium, R.id.textViewPrecio));
        assertEquals("Pago mensual de 2 dólares", text(premium, R.id.textViewPago));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.textViewSanIsidro).getVisibility());
        Button buy = premium.findViewById(R.id.premiumButton);
        // The buy button stays disabled until product details for the station's product arrive.
        assertFalse(buy.isEnabled());
        // ProductDetails has no public constructor, so its private JSON constructor is opened by
        // reflection. The result is pushed straight into the wrapper's private product-details
        // flow. The JSON holds one monthly offer, with just enough fields to be parsed.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ScreenTest.<Map<String, ProductDetails>>billingFlow("_productWithProductDetails").setValue(Map.of(SANISIDRO,
                details.newInstance("{\"productId\":\"" + SANISIDRO + "\",\"type\":\"subs\",\"title\":\"San Isidro\","
                        + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"mensual\",\"offerIdToken\":\"offer\",\"pricingPhases\":[]}]}")));
        idle();
        assertTrue(buy.isEnabled());

        List<BillingResult> results = new ArrayList<>();
        // The purchase-result flow is turned into LiveData and observed forever. This records
        // every BillingResult that the click produces.
        FlowLiveDataConversions.asLiveData(billing().getPurchaseResultFlow()).observeForever(results::add);
        buy.performClick();
        // The billing flow was launched: with no Play Store its result comes back at once.
        waitFor(() -> !results.isEmpty());
        // Once the result arrives, the screen is expected to have left its purchase-flow state.
        assertFalse(premium.onPurchaseFlow);

        // A Tigre purchase does not cover San Isidro, so the screen must stay open.
        buy("com.pelnevik.alturario.tigre", "tigre-token", false);
        assertFalse(premium.isFinishing());
        // Not auto-renewing, so the main screen's view model leaves the premium mask alone.
        buy(SANISIDRO, "si-token", false);
        assertTrue(premium.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
        assertTrue(MainActivity.isPremium(app, Estacion.SanIsidro));
        // A covering purchase is also expected to send its token and product id to the server's
        // storetoken endpoint for this user's unique id. The test polls because that post happens
        // in the background.
        waitFor(() -> server.posts(AlturaRioApplication.uniqueUserId).stream().anyMatch(p -> p.path().equals("/rio/storetoken.php")
                && "si-token".equals(p.fields().get("token")) && SANISIDRO.equals(p.fields().get("sku"))));

        app.dolarRate = null;  // when no rate came, the code's own
        // With the rate cleared, the price must fall back to two times 192.0, which gives "$384
        // pesos".
        assertEquals(String.format("$%3.0f pesos", 2 * 192.0),
                text(Robolectric.buildActivity(PremiumActivity.class, intent).setup().get(), R.id.textViewPrecio));
        main.pause().stop();
    }

    @Test
    public void closedPremiumScreenLeavesTheEventBus() {
        ActivityController<PremiumActivity> c = Robolectric.buildActivity(PremiumActivity.class,
                PremiumActivity.getIntent(RuntimeEnvironment.getApplication(), Estacion.Dique)).setup();
        c.get().findViewById(R.id.buttonClose).performClick();
        c.pause().stop().destroy();
        // After close and destroy the activity must no longer be a subscriber on the default
        // EventBus. A leftover registration would keep the dead screen receiving events.
        assertFalse(EventBus.getDefault().isRegistered(c.get()));
    }

    @Test
    public void viewModelTurnsPurchasesIntoStationInBranchOrder() throws Exception {
        // The view model reads the wrapper injected through Koin. Each buy() pushes one purchase
        // through the wrapper's listener and idles, so the LiveData value can be read right away.
        TabStationViewModel vm = new TabStationViewModel(billing());
        idle();
        assertEquals(Estacion.Null, vm.isPremiumLiveData().getValue());
        buy(SANISIDRO, "s", false);          // San Isidro counts only while auto-renewing
        assertEquals(Estacion.Null, vm.isPremiumLiveData().getValue());
        buy(DIQUE, "d", false);              // Dique reads its purchase's auto-renewing flag
        assertEquals(Estacion.Null, vm.isPremiumLiveData().getValue());
        buy("com.pelnevik.alturario.fullsuscription3", "f", true);
        assertEquals(Estacion.SanIsidro, vm.isPremiumLiveData().getValue());
        buy(DIQUE, "d", true);               // Dique's branch comes before San Isidro's
        assertEquals(Estacion.Dique, vm.isPremiumLiveData().getValue());
        // The in-app purchase path is bypassed by writing the private subscriptions flow directly.
        // The list is copied before the Avellaneda purchase is added. A MutableStateFlow ignores a
        // value equal to its current one, so changing the same list in place and setting it again
        // would emit nothing.
        MutableStateFlow<List<Purchase>> subs = billingFlow("_purchases_subs");
        List<Purchase> withAvellaneda = new ArrayList<>(subs.getValue());
        withAvellaneda.add(purchase("com.pelnevik.alturario.avellaneda", "a", true));
        subs.setValue(withAvellaneda);       // Avellaneda counts from in-app purchases only
        idle();
        assertEquals(Estacion.Dique, vm.isPremiumLiveData().getValue());
        // A yearly San Isidro purchase counts even though it is not auto-renewing.
        buy("com.pelnevik.alturario.anual.sanisidro", "y", false);
        assertEquals(Estacion.SanIsidro, vm.isPremiumLiveData().getValue());
        buy(DIQUE, "d", true);               // Avellaneda's branch comes first
        assertEquals(Estacion.SanIsidro, vm.isPremiumLiveData().getValue());
    }

    @Test
    public void preBuyDialogOpensPremiumOrClosesTheScreen() throws Exception {
        // The same dialog behaviour is required of both screens, and each gets a fresh instance
        // for the "yes" and "no" paths.
        for (Class<? extends AppCompatActivity> screen : List.of(LevelActivity.class, ChartActivity.class)) {
            AppCompatActivity yes = Robolectric.buildActivity(screen).setup().get();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYesBuy).performClick();
            Intent intent = shadowOf(yes).getNextStartedActivity();
            assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Estacion.Dique, intent.getSerializableExtra("ESTACION"));
            assertFalse(yes.isFinishing());

            AppCompatActivity no = Robolectric.buildActivity(screen).setup().get();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(no.isFinishing());
        }
    }

    @Test
    public void payloadIsValidWhenEachIndexNamesItsCharacter() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).get();
        // Null and empty payloads pass. The two sample strings differ only in their last
        // character, and only one passes. A payload from generatePayload must always pass the
        // screen's own check.
        assertTrue(premium.validatePayload(null));
        assertTrue(premium.validatePayload(""));
        assertTrue(premium.validatePayload("x00t01k"));
        assertFalse(premium.validatePayload("x00t01t"));
        assertTrue(premium.validatePayload(premium.generatePayload()));
    }

    @Test
    public void stationIncludesTheStationsItsPurchaseCovers() {
        // Stations form a chain. San Isidro covers all three stations, Tigre covers itself and
        // Dique, and Dique covers only itself.
        assertTrue(Estacion.SanIsidro.includes(Estacion.SanIsidro) && Estacion.SanIsidro.includes(Estacion.Tigre)
                && Estacion.SanIsidro.includes(Estacion.Dique));
        assertTrue(Estacion.Tigre.includes(Estacion.Tigre) && Estacion.Tigre.includes(Estacion.Dique));
        assertFalse(Estacion.Tigre.includes(Estacion.SanIsidro));
        assertTrue(Estacion.Dique.includes(Estacion.Dique));
        assertFalse(Estacion.Dique.includes(Estacion.Tigre) || Estacion.Dique.includes(Estacion.SanIsidro));
        // Null covers nothing and is covered by nothing, and a null argument is false, not an
        // exception.
        assertFalse(Estacion.Null.includes(Estacion.Dique) || Estacion.SanIsidro.includes(Estacion.Null)
                || Estacion.SanIsidro.includes(null));
    }
}
