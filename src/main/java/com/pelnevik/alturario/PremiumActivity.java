/*
 * Screen that sells access to one station's forecast. It picks a product id and a peso price from
 * the Estacion passed in the intent, starts the purchase through PremiumViewModel, and turns the
 * purchases the view model publishes into a premium flag and a stored token. Data flows from
 * getIntent's extra into onCreate, which sets mSKU and hands it to the view model. The buy button
 * calls buyPremium, and the LiveData observers registered in onCreate call back into
 * processPurchases and reset the wait screen. onPurchaseFlow is set on click and cleared only by
 * the purchase-result observer.
 */
package com.pelnevik.alturario;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnevik.alturario.Event.PostLogEvent;
import com.pelnevik.alturario.viewmodel.PremiumViewModel;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.android.compat.ViewModelCompat;

public class PremiumActivity extends AppCompatActivity {

    /**
     * Fallback pesos per dollar, used in onCreate only when the application holds no dolarRate.
     */
    private final double DOLAR_RATE = 192;

    // Debug tag, for logging
    static final String TAG = "PREMIUM";
    /**
     * Stops a second purchase from being launched: set in onComprarButtonClick and cleared only
     * when the view model reports a purchase result.
     */
    boolean onPurchaseFlow = false;
    // SKUs for our products: the premium upgrade (non-consumable)
    static final String SKU_PREMIUM = "premium";

    static final String SKU_AVELLANEDA = "com.pelnevik.alturario.avellaneda";
    static final String SKU_DIQUE = "com.pelnevik.alturario.dique";
    static final String SKU_SANISIDRO = "com.pelnevik.alturario.sanisidro";
    static final String SKU_TIGRE = "com.pelnevik.alturario.tigre";

    static final String SKU_ANUAL_DIQUE = "com.pelnevik.alturario.anual.dique";
    static final String SKU_ANUAL_SANISIDRO = "com.pelnevik.alturario.anual.sanisidro";

    static final String SKU_MENSUAL_DIQUE = "com.pelnevik.alturario.dique.mensual";
    static final String SKU_MENSUAL_SANISIDRO = "com.pelnevik.alturario.sanisidro.mensual";
    static final String SKU_MENSUAL_TIGRE = "com.pelnevik.alturario.tigre.mensual";

    // SKU for our subscription (monthly)
    static final String SKU_PREMIUM_MONTHLY3 = "com.pelnevik.alturario.fullsuscription3";


    /**
     * Product id being sold. It defaults to the monthly Dique id and keeps that value for any
     * station other than SanIsidro and Tigre. processPurchases grants premium only for a purchase
     * whose first product equals it.
     */
    String mSKU = SKU_MENSUAL_DIQUE;

    // Will the subscription auto-renew?
    boolean mAutoRenewEnabled = false;
    // If the SKU type selected is a subscription, this is the SKU of the user's current subscription
    String mPremiumSusSKU = "";
    private Boolean mFailure = false;
    private ProgressBar mProgressBar;
    private Button mButton;
    public Button mButtonSeeAd;
    private PremiumViewModel viewModel;
    /**
     * Static, so it holds the station of the most recently created instance; processPurchases
     * passes it to MainActivity.setPremium.
     */
    static Estacion mEstacion;
    static final String ZONE_ID = "YOUR_ZONE_ID";
    static final String APP_ID = "YOUR_APP_ID";


    // Builds a random payload: each step appends a hex index followed by the AB character at that index.
    String generatePayload() {
        // Leading marker character; validatePayload skips the first character before reading
        // groups.
        String s = "x";
        for (int i = 0; i < 20; i++) {
            // The index is 0..67, so "%02X" always gives two uppercase hex digits (67 is 0x43) and
            // each group is exactly three characters, making the result 1 + 20 * 3 = 61 characters
            // long.
            int ind = rnd.nextInt(68);
            s += String.format("%02X", ind);
            s += new Character(AB.charAt(ind)).toString();
        }
        return s;
    }

    /**
     * Checks the purchase's developer payload. On failure it reports the payload to Firebase
     * Analytics as a PayloadFail event before returning false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        Secur.Log(TAG, "payload:" + payload);
        boolean val = validatePayload(payload);
        if (!val) {
            Bundle params = new Bundle(); // define params
            params.putString("validate", payload);
            FirebaseAnalytics.getInstance(this).logEvent("PayloadFail", params);
        }
        return val;
    }

    /**
     * Accepts a null or empty payload outright. Otherwise it drops the first character and reads
     * three-character groups: two hex digits giving an index into AB, then the character expected
     * at that index. For example, s = "05" + AB.charAt(5) parses 5 and matches. Any mismatch
     * returns false. A non-hex pair throws NumberFormatException, and a remainder shorter than
     * three characters throws StringIndexOutOfBoundsException.
     */
    boolean validatePayload(String payload) {
        if (payload == null) return true;
        if (payload.length() < 1) return true;


        String s = payload.substring(1);
        Secur.Log("OK", "s=" + s);
        for (int i = 0; i < s.length(); i += 3) {
            String hex = s.substring(i, i + 2); // get first hex number
            char c = s.charAt(i + 2);  // get first char in string
            if (c != AB.charAt(Integer.parseInt(hex, 16)))
                return false;
        }
        return true;
    }


    /**
     * Called by the purchases observer for each list the view model publishes. Every purchase is
     * logged to Firebase Analytics with the current mSKU. Only one whose state is PURCHASED and
     * whose first product equals mSKU marks the station premium, stores its token and order id
     * through Ok, and finishes with RESULT_OK. An empty list changes nothing, so the wait screen
     * stays as it was.
     */
    private void processPurchases(List<Purchase> purchases) {
        // как только приходят покупки - останавливаем экран ожидания
        for (Purchase purchase : purchases) {
            Secur.Log(TAG, "Purchase successful.");

            Secur.Log(TAG, "1 Month subscription purchased.");
            Bundle bundle = new Bundle(); // define params
            bundle.putString("sku", mSKU); // put the SKU in the parameter
            FirebaseAnalytics.getInstance(this).logEvent("COMPRA", bundle);


            mAutoRenewEnabled = purchase.isAutoRenewing();
            String purchaseToken = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();
            String packageName = purchase.getPackageName();
            int purchaseState = purchase.getPurchaseState();

            // After the loop these fields hold the values of the last purchase in the list.
            mPremiumSusSKU = purchase.getProducts().get(0);

            if (purchaseState == Purchase.PurchaseState.PURCHASED && mPremiumSusSKU.equals(mSKU)) {
                MainActivity.setPremium(this, mEstacion);
                Ok ok = new Ok(this);
                ok.storeToken(purchaseToken, orderId, AlturaRioApplication.uniqueUserId, mSKU);
                // finish() only schedules the close, so the loop still hides the wait screen and
                // goes on to any remaining purchases.
                finishWithResult(true);
            }
            setWaitScreen(false);
        }

    }


    /**
     * Builds the intent this activity expects; onCreate reads the station back from the same
     * "ESTACION" extra, so both keys must match.
     */
    public static Intent getIntent(Context ctx, Estacion estacion) {
        Intent mIntent = new Intent(ctx, PremiumActivity.class);
        mIntent.putExtra("ESTACION", estacion);
        return mIntent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        viewModel =  ViewModelCompat.getViewModel(this, PremiumViewModel.class);

        mEstacion = (Estacion)
                getIntent().getSerializableExtra("ESTACION");


        Typeface iconosTypeFace = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(
                findViewById(R.id.buttonClose), iconosTypeFace);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
        mButton = (Button) findViewById(R.id.premiumButton);
        mButtonSeeAd = (Button) findViewById(R.id.buttonSeeAdd);
        mButtonSeeAd.setEnabled(false);

        TextView textTitulo = (TextView) findViewById(R.id.textViewTitulo);
        TextView textPrecio = (TextView) findViewById(R.id.textViewPrecio);
        TextView textMuelle = (TextView) findViewById(R.id.textViewMuelle);
        TextView textCorriente = (TextView) findViewById(R.id.textViewCorriente);
        TextView textAyuda = (TextView) findViewById(R.id.textViewAyuda);
        TextView textTigre = (TextView) findViewById(R.id.textViewTigre);
        TextView textSanIsidro = (TextView) findViewById(R.id.textViewSanIsidro);
        TextView textPago = (TextView) findViewById(R.id.textViewPago);

        // Hides the progress bar until a purchase is started.
        setWaitScreen(false);

        // Dollar price per station, converted to pesos below. SanIsidro and Tigre set their own
        // product id; every other station keeps the default mSKU and price 1.
        double valorDolares = 1;
        switch (mEstacion) {
            case SanIsidro:
                textTitulo.setText("Estación San isidro");
                valorDolares = 2;
                textAyuda.setVisibility(View.GONE);
                textTigre.setVisibility(View.GONE);
                textSanIsidro.setVisibility(View.VISIBLE);
                mSKU = SKU_MENSUAL_SANISIDRO;
                break;
            case Tigre:
                textTitulo.setText("Estación Tigre");
                valorDolares = 1.5;
                textAyuda.setVisibility(View.GONE);
                textSanIsidro.setVisibility(View.GONE);
                textTigre.setVisibility(View.VISIBLE);
                mSKU = SKU_TIGRE;
                break;
            default:
                textSanIsidro.setVisibility(View.GONE);
                textTigre.setVisibility(View.GONE);
                valorDolares = 1;
                break;
        }

        // Must run after the switch so the view model receives this station's product id rather
        // than the default.
        viewModel.setEstacionSKU(mSKU);

        double dolarRate = DOLAR_RATE;
        AlturaRioApplication app = (AlturaRioApplication) getApplication();
        if (app.dolarRate != null)
            dolarRate = app.dolarRate.Rate;
        // Example: SanIsidro at the fallback rate gives 2 * 192 = 384, shown as "$384 pesos";
        // %3.0f rounds to whole pesos.
        double precio = valorDolares * dolarRate;
        textPrecio.setText(String.format("$%3.0f pesos", precio));

        String str = getString(R.string.dolar);
        // Plural suffix for prices above one dollar, so Tigre (1.5) and SanIsidro (2) get it and
        // the default (1) does not.
        if (valorDolares > 1.1) str += "es";

        String farmat = getString(R.string.func10);
        textPago.setText(String.format(farmat, (int) valorDolares, str));

        // Registered here and unregistered in onDestroy, so PostLogEvent reaches onMessageEvent
        // only while the activity exists.
        EventBus.getDefault().register(this);
        viewModel.getPremiumDetails().observe(this, premiumDetails -> {
            if (premiumDetails != null) {
                // The buy button becomes usable only once product details arrive.
                mButton.setEnabled(true);
            }
        });
        viewModel.getPurchases().observe(this, purchases -> {
            processPurchases(purchases);
        });
        // Any purchase result, success or not, hides the wait screen and allows another attempt.
        viewModel.getPurchaseResult().observe(this, bool -> {
            setWaitScreen(false);
            onPurchaseFlow = false;
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so it can show a Toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PostLogEvent event) {
        Toast.makeText(this, "Datos enviados. Gracias", Toast.LENGTH_LONG).show();
    }

    /**
     * Alphabet shared by generatePayload and validatePayload. Both index into it, so
     * generatePayload needs it to hold at least 68 characters.
     */
    final static String AB = "tklc245KXs@lwC?mXcf445245DwjdqsIl676DLtt9oSwR878,vD .,N?%cw351y w3@ ";
    /**
     * Seeded with the current time when the class loads and shared by all instances.
     */
    static Random rnd = new Random(new Date().getTime());

    // activity functions
    public void onComprarButtonClick(View arg0) {
        Secur.Log(TAG, "onComprar clicked.");
        Bundle bundle = new Bundle(); // define params
        bundle.putString("Compra", mSKU); // put the SKU in the parameter
        FirebaseAnalytics.getInstance(this).logEvent("BOTON", bundle);

        if (!onPurchaseFlow) {
            onPurchaseFlow = true;
            // launch the premium purchase UI flow.
            generatePayload();
            setWaitScreen(true);
            viewModel.buyPremium(this);
        }

    }


    /**
     * -1 and 0 are the values of RESULT_OK and RESULT_CANCELED, so the caller sees success only
     * after a matching purchase.
     */
    private void finishWithResult(Boolean result) {
        setResult(result ? -1 : 0);

        finish();
    }

    // Enables or disables the "please wait" screen.
    void setWaitScreen(boolean set) {
        // INVISIBLE keeps the bar's layout space, so the screen does not shift when it toggles.
        mProgressBar.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Logs through android.util.Log directly, so the error is written even though Secur.Log has an
     * empty body, then shows the error in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** Alturadelrio Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Secur.Log(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    public void onCloseClick(View v) {
        finishWithResult(false);
    }

    /**
     * Static variant for callers that hold only a Context; that context must be one that can show
     * a dialog.
     */
    public static void alert(String message, Context ctx) {
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Secur.Log(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Returns getPart's text after decode's character substitutions.
     */
    public static String getPublicKey() {
        String pk = getPart();
        return decode(pk);
    }

    /**
     * Joins the fragments in order; editing any fragment changes the string getPublicKey returns.
     */
    static String getPart() {
        Character I = 'I';
        Character j = 'j';
        return "MI" + I.toString() + "BI" + j.toString() + "," +
                "NBgkqhk(G.w0B," +
                "%)F,,OC,%8," +
                "MI" + I + "BC" + "gKC" + "," + "%" + ")," +
                "rvGCrK_BpSY%E,anBScZaWiDi?_**!2EIEEY@bN!u)(foEz" +
                "uta, tklckUU*ByKXs@lwC?mX" + "cfO?l" + "*%l)EU.HwbF" +
                "ZDwjdqsIl" + "NNnI" + "C_fs?Bp" + "MDLttoS" + "wRBa." +
                "I Om" + "," + "vD .," + "N" + "?%cwOMGy w3@ sNnLPPjUiGRi8NID" + "cZgm%c" + "X%r" +
                "XvC_rk0b37?K,Sp(2XL)3OlUIS.c" +
                "dlHyirKaf0r!tJ(aO!d@(irEX?.O" +
                "itmrokmbNm)tMsYzOOn J0NCIrPG32bU" +
                "Ga" + "D3_3," +
                "Ctzz*Dof?p% bw!" +
                "?aWwyufsLuigJdSz)f)St(w" +
                "g83" + "X," +
                "KuJdHrlI?fJyM6FF2" +
                "8" + "G8srkd jC" + "novM" + "gl" +
                "uwID," + "%," + "B";

    }


    /**
     * Applies fourteen single-character replacements in sequence, each on the output of the
     * previous one. Order matters: 'E' becomes 'e' before ')' becomes 'E', so the new 'E's are not
     * lowered. Likewise, 'i' becomes '1' before '(' becomes 'i'.
     */
    private static String decode(String cifrado) {
        return cifrado.replace('E', 'e').replace(')', 'E').replace('i', '1').replace('(', 'i').replace('s', '5').replace('@', 's').replace('?', '/').replace('%', 'Q').replace(' ', '+').replace('!', 'V').replace('*', 'x').replace('_', '4').replace(',', 'A').replace('.', '9');
    }

    public void onSeeAdButtonClick(View view) {
    }
}
