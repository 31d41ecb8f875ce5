/*
 * Shows the river height read from a remote sensor, draws it with RioView and keeps the last
 * reading in SharedPreferences between runs. A java.util.Timer fires on a background thread and
 * posts pollServer to the UI thread. pollServer starts a FetchAlturaTask, which builds the request
 * URL and parses the JSON off the UI thread, then fills the views, calls updateRiver (which also
 * broadcasts to RioAppWidget), saves the reading and, on the first good reading, starts the fish,
 * plant and floating-item loops. Screens opened for a result are launched after stopTimer, and
 * onActivityResult restarts the Timer. A result from the level screen turns dragged pixel
 * positions into a pixel offset and centimetre alarm levels, which are stored and can be posted to
 * the server.
 */
package com.pelnevik.alturario;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.pelnevik.alturario.util.Ui;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the permission callback so that camera and storage request results reach
 * onRequestPermissionsResult below.
 */
public class MainActivity extends AppCompatActivity implements  ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static handle to the live instance. onCreate sets it, and onDestroy clears it only if it
     * still points here, because a newer instance may already have replaced it.
     */
    static MainActivity currentActivity;

    public void updateUi() {
    }

    public static Boolean mEnableInAppDebug = false;
    public static String RegistrationId;
    static final String TAG = "ALTURA";
    /**
     * Holds the last height in cm that a poll fetched. saveAltura writes it and onCreate reads it
     * back, so the screen keeps a height before the first poll ends.
     */
    public static final String PREF_KEY = "Altura.i";
    /**
     * Every preference read and write in this class, including the static premium helpers, uses
     * this one file.
     */
    public static final String APP_PREFERENCES = "ALTURARIO";
    /**
     * Alarm levels under this key and LOW_ALARM_PREF_KEY are stored in cm. storeLevelToPref
     * converts them from screen pixels before writing.
     */
    static final String ALARM_PREF_KEY = "AlarmaAltura.i";
    static final String ALARM_Y_PREF_KEY = "AlarmaYAltura.f";
    static final String LOW_ALARM_PREF_KEY = "LowAlarmaAltura.i";
    static final String LOW_ALARM_Y_PREF_KEY = "LowAlarmaYAltura.f";
    static final String TEMP_PREF_KEY = "Temperatura";
    static final String HUM_PREF_KEY = "Humedad";
    static final String FECHA_PREF_KEY = "Fecha";
    /**
     * Unlike the alarm keys, this holds the zero-level offset in pixels. setDiferencia converts it
     * to cm only for RioView.
     */
    static final String DIF_PREF_KEY = "DiferenciaAltura.i";
    static final String DIFCM_PREF_KEY = "DiferenciaAlturaCM.i";
    static final String LAST_PAGE_PREF_KEY = "LastPagePref.i";
    static final String BAJA_PREF_KEY = "Baja";
    static final String MUELLE_PREF_KEY = "Muelle";
    static final String DRAG_INTRO_PREF_KEY = "Drag.i";
    /**
     * Stores a bit mask of premium stations. isPremium tests it and setPremium overwrites it.
     */
    static final String STATION_PREF_KEY = "Station";
    public static final String ALARMA_SHN_PREF_KEY = "ShnAlarma";
    static final String ALARMA_SENT_DATE_PREF_KEY = "SentDateShnAlarma";
    public static final String ALTURA_PX_PREF_KEY = "Altura.px";
    static final int BAG_TIME = 6000;
    /**
     * Upper bound for the random draw in runnableBag, 10000 ms. Draws above half of it choose the
     * bottle instead of the bag.
     */
    static final int BAG_WAIT = BAG_TIME + 4000;
    static final int FISH_TIME = 4000;
    static final int FLOWER_TIME = 6000;
    static final int POLL_FREE_INTERVAL = 1000 * 60 * 5; // interval in ms (every 5 minutes)
    static final int POLL_PREMIUM_INTERVAL = 1000 * 60 * 2; // interval in ms (every 2 minutes)
    static final int RC_REQUEST = 10001;
    public static final int RANGO = 400;

    public static final String LOGEA_URL = "https://www.river-data.example/rio/logea.php";
    public static final String TOKEN_URL = "https://www.river-data.example/rio/token.php";

    public static final String SENSOR_NAME = "GII1";
    public static final String SENSOR_AVELLANEDA = "AVE1";
    public static final String NIVELA_URL        =  "https://www.river-data.example/rio/nivela.php";
    public static final String ALERT_ALTURA_URL  =  "https://www.river-data.example/rio/notifica.php";
    public static final String CHART_URL         =  "https://www.river-data.example/rio/chartj.php";
    public static final String CHART_STATION_URL =  "https://www.river-data.example/rio/chartaj.php";
    public static final String CHART_RP_URL      =  "https://www.river-data.example/rio/charts.php";


    /**
     * Request codes for startActivityForResult. onActivityResult only acts on CONFIG_RESULT_CODE.
     * Other codes, such as 0, 10 and 44, only lead to the Timer being restarted.
     */
    public static final int CONFIG_RESULT_CODE   = 54;
    public static final int PREMIUM_RESULT_CODE  = 44;
    public static final int PRONO_RESULT_CODE    = 55;

    /**
     * Extra keys read from the level screen's result. MUELLE and BAJA carry booleans, ALERT,
     * LOW_ALERT and NEW carry pixel values, and MOVED_ALERT carries whether to post the levels to
     * the server.
     */
    public static final String MUELLE_ALTURA_KEY = "Muelle.altura";
    public static final String BAJA_ALTURA_KEY   = "Baja.altura";
    public static final String ALERT_ALTURA_KEY  = "Alert.altura";
    public static final String LOW_ALERT_ALTURA_KEY = "LowAlert.altura";
    public static final String MOVED_ALERT_KEY   = "MovedAlert.altura";
    public static final String NEW_ALTURA_KEY    = "New.altura";
    public static final String DIF_ALTURA_KEY    = "Dif.altura";
    /**
     * Replaced on every startTimer call, because a cancelled Timer cannot schedule again.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 770;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 870;

    private RioView mRioView;
    private View mMainView;
    private ImageView mDorado;
    private ImageView mBoga;
    private ImageView mVieja;
    private ImageView mFlorView;
    private ImageView mPlantView;
    private ImageView mBagView;
    private ImageView mBottleView;
    private ImageView mMuelleView;
    private Button mUpdateButton;
    private TextView mAlturaView;

    /** Temperatura de ultima actualizacion */
    private TextView mTemperaturaView;
    /** Humedad de ultima actualizacion */
    private TextView mHumedadView;
    /** Fecha de ultima actualizacion del sensor */
    private TextView mInfoView;
    /** Mensaje de estado */
    private TextView mMsgView;
    /** Mensaje de error de acceso a datos*/
    private TextView mErrorView;

    private ImageView mCorrienteView;
    /** Altura del rio en cm */
    private int mAltura;
    /**
     * Alarm levels in cm. Defaults are 200 and 20 when nothing is stored.
     */
    private int mAlertAltura;
    private int mLowAlertAltura;

    /** Diferencia en pixels de la ubicacion del nivel 0 real y nivel 0 deseado. */
    private int mDiferencia = 0;
    /**
     * Rate from the last reading. Only its sign is used: above zero the arrow points up, and it
     * decides which side fish and floating items start from.
     */
    private float mSpeed;
    /**
     * When false, updateMuelle mirrors the pier image horizontally.
     */
    private boolean mMuelleIzq = true;
    /** True si el rio va de izquierda a derecha */
    private boolean mBajaIzq = true;

    /**
     * RioView's pixel height captured when the level screen opens. onActivityResult subtracts it
     * from the returned height to get how far the user moved the level.
     */
    private int mCurrentHeight = 0;
    private TextView mUrlView;
    private TextView mAppNameView;
    private ProgressBar mProgressBar;
    private View mPermisosView;
    /** Archivo donde se guarda el jpeg para compartir */
    private File mFile;
    /**
     * Mirrors the pier with a negative scaleX instead of swapping images. setScaleX needs API 11,
     * so older devices keep the unmirrored image.
     */
    private void updateMuelle() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        ImageView imageViewMuelle = (ImageView) findViewById(R.id.imageViewMuelle);
        imageViewMuelle.setScaleX(mMuelleIzq ? 1.0f : -1.0f);
    }

    /**
     * Set in onCreate when one particular package is installed. It redirects the config, photo,
     * chart and forecast buttons to VioletActivity.
     */
    private Boolean mFreedomInstalled = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A station counts as premium when any bit of its Value() is set in the stored mask. The
     * default mask is 0, so nothing is premium until setPremium runs.
     */
    public static Boolean isPremium(Context context, Estacion estacion) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        int value = sharedPreferences.getInt(STATION_PREF_KEY, 0);
        return (value & estacion.Value()) != 0;
    }

    /**
     * The cases fall through on purpose, so the sets add up. SanIsidro sets all three bits, Tigre
     * sets Tigre and Dique, and Dique sets only Dique. The mask starts at 0, so the previous value
     * is replaced, not merged.
     */
    static void setPremium(Context context, Estacion estacion) {
        SharedPreferences.Editor editSharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
        int value = 0;
        switch (estacion) {
            case SanIsidro:
                value |= Estacion.SanIsidro.Value();
            case Tigre:
                value |= Estacion.Tigre.Value();
            case Dique:
                value |= Estacion.Dique.Value();
                break;
        }
        editSharedPreferences.putInt(STATION_PREF_KEY, value);
        editSharedPreferences.apply();
    }

    private void saveMockData() {
        mDiferencia = 0;
        mAlertAltura = 200;

        SharedPreferences.Editor editSharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
        editSharedPreferences.putInt(ALARM_PREF_KEY, mAlertAltura);
        editSharedPreferences.putInt(DIF_PREF_KEY, mDiferencia);
        editSharedPreferences.apply();
    }

    /**
     * Order matters: mRioView must be looked up before setDiferencia, and the views must exist
     * before startTimer schedules the first poll 1000 ms later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mFile = new File(getExternalFilesDir(null), "alturadelrio.jpg");
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // Alarm levels fall back to 200 cm high and 20 cm low when none have been stored.
        mAlertAltura = sharedPreferences.getInt(ALARM_PREF_KEY, 200);
        mLowAlertAltura = sharedPreferences.getInt(LOW_ALARM_PREF_KEY, 20);
        loadData();
        mSpeed = 0.0f;
        setContentView(R.layout.activity_main);

        mRioView = (RioView) findViewById(R.id.rioView);
        // Restores the saved pixel offset. setDiferencia also hands it to RioView in cm.
        setDiferencia(sharedPreferences.getInt(DIF_PREF_KEY, 0));

        mMainView = findViewById(R.id.mainView);
        mDorado = (ImageView) findViewById(R.id.doradoView);
        mBoga = (ImageView) findViewById(R.id.bogaView);
        mVieja = (ImageView) findViewById(R.id.viejaView);
        mAlturaView = (TextView) findViewById(R.id.alturaView);

        mTemperaturaView = (TextView) findViewById(R.id.tempView);
        mHumedadView = (TextView) findViewById(R.id.humView);
        mInfoView = (TextView) findViewById(R.id.infoView);
        mMsgView = (TextView) findViewById(R.id.msgView);
        mErrorView = (TextView) findViewById(R.id.errorTextView);
        mFlorView = (ImageView) findViewById(R.id.florView);
        mPlantView = (ImageView) findViewById(R.id.plantView);
        mBagView = (ImageView) findViewById(R.id.bagView);
        mBottleView = (ImageView) findViewById(R.id.bottleView);
        mCorrienteView = (ImageView) findViewById(R.id.corrienteImageView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBarMain);
        mAppNameView = (TextView) findViewById(R.id.appNameTextView);
        mUrlView = (TextView) findViewById(R.id.urlTextView);
        mMuelleView = (ImageView) findViewById(R.id.imageViewMuelle);

        // Tapping the bag or the bottle only hides it. The next runnableBag run makes a floating
        // item visible again.
        mBagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "\u00a1Gracias por limpiar el rio!", Toast.LENGTH_LONG).show();
            }
        });

        mBottleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "\u00a1Gracias por limpiar el rio!", Toast.LENGTH_LONG).show();
            }
        });

        mPermisosView = findViewById(R.id.permisosView);

        // The flower starts outside the visible area until moveFlower places it. API 11 and later
        // use setY, older versions use a large top margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Some of these attributes were introduced in android API level 11
            mRioView.setBottom(5000);
            mFlorView.setY(-100);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 5000;
            mFlorView.setLayoutParams(layoutParams);
        }
        startTimer();

        // Restores the river direction and pier side, then mirrors the pier to match.
        mBajaIzq = sharedPreferences.getBoolean(BAJA_PREF_KEY, true);
        mMuelleIzq = sharedPreferences.getBoolean(MUELLE_PREF_KEY, true);
        updateMuelle();

        // Restores the last reading's height and texts so the screen is filled before any network
        // call.
        mAltura = sharedPreferences.getInt(PREF_KEY, 0);
        mInfoView.setText(sharedPreferences.getString(FECHA_PREF_KEY, ""));
        mTemperaturaView.setText(sharedPreferences.getString(TEMP_PREF_KEY, ""));
        mHumedadView.setText(sharedPreferences.getString(HUM_PREF_KEY, ""));
        Secur.Log("INIT", "mAltura:" + mAltura);

        mUpdateButton = (Button) findViewById(R.id.buttonUpdate);
        // Test control: each tap raises the river by 10 cm. After a value above 300 is drawn, the
        // stored height resets, so 295 draws 305, then the next tap draws 10.
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAltura += 10;
                updateRiver(mAltura);
                if (mAltura > 300) mAltura = 0;
            }
        });

        // These buttons display glyphs from the bundled icon font, so their labels render only
        // after markAsIconContainer applies it.
        Typeface font = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.buttonConfig), font);
        FontManager.markAsIconContainer(findViewById(R.id.buttonPhoto), font);
        FontManager.markAsIconContainer(findViewById(R.id.buttonChart), font);
        FontManager.markAsIconContainer(findViewById(R.id.buttonShare), font);
        FontManager.markAsIconContainer(findViewById(R.id.buttonInfo), font);
        FontManager.markAsIconContainer(findViewById(R.id.buttonProno), font);
        FontManager.markAsIconContainer(findViewById(R.id.buttonWind), font);

        PollService.setServiceAlarm(this, true);

        // The rooted check only logs and does not change behaviour here.
        if (RootUtil.isDeviceRooted()) {
            Secur.Log(TAG, "device rooted");
        }
        if (isAppInstalled("cc.madkite.freedom")) {
            Secur.Log(TAG, "Freedom installed");
            mFreedomInstalled = true;
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only path that returns false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Runs on the UI thread because it updates views. Each call creates a new FetchAlturaTask,
     * since an AsyncTask instance can execute only once.
     */
    private void pollServer() {
        Secur.Log("XX", "pollServer");

        ConnectivityManager cm = (ConnectivityManager) getSystemService ( CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = cm.getActiveNetworkInfo ();
        if ( networkInfo == null) {
            mErrorView.setVisibility(View.VISIBLE);
            mErrorView.setText(R.string.sininternet);
        } else {
            if (networkInfo.isConnectedOrConnecting () ) {
                mErrorView.setVisibility(View.INVISIBLE);
                mInfoView.setText("Actualizando...");
                new FetchAlturaTask().execute();
            } else {
                mErrorView.setVisibility(View.VISIBLE);
                mErrorView.setText(R.string.sininternet);
            }
        }
    }

    /**
     * Static form of the same null or connected check, used where no error text needs to be shown,
     * for example by storeLevelToServer.
     */
    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (activeNetwork == null) {
            return false;
        }

        if (activeNetwork.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Fetches the latest reading in the background, then updates views and saved state on the UI
     * thread. If the network check fails or parsing throws, fecha stays null: the screen shows
     * "Sin datos" and keeps the last height, texts and saved values.
     */
    private class FetchAlturaTask extends AsyncTask<Void,Void,Void> {

        String titulo;
        String descripcion;

        /**
         * Set by parseJson on the background thread and read in onPostExecute on the UI thread.
         * They keep their default values for any field parsing never reached.
         */
        int altura;
        double temperatura;
        double humedad;
        String fecha;
        String hora;
        double rate;
        String mensaje;

        /**
         * String resources are read here on the UI thread so that doInBackground can build the
         * query from them.
         */
        @Override
        protected void onPreExecute() {
            titulo = getString(R.string.sensor_location);
            descripcion = getString(R.string.descripcion);

        }

        @Override
        protected Void doInBackground(Void... params) {
            String URL;

            // A second network check, because connectivity can change between pollServer and the
            // background run. Returning early leaves fecha null, so onPostExecute shows "Sin
            // datos".
            ConnectivityManager cm = (ConnectivityManager) getSystemService ( Context.CONNECTIVITY_SERVICE );
            boolean isOnline = cm.getBackgroundDataSetting ();
            if ( !(isOnline && cm.getActiveNetworkInfo () != null) ){
                return null;
            }
            try {
                // Joins the words of the location title with no spaces, then removes every '-',
                // '!', '5' and '6'. The result becomes secur.saludo.
                String[] tituloPartes = titulo.split(" ");
                String alguien = "";
                for (int i = 0; i < tituloPartes.length; i++) {
                    alguien += tituloPartes[i];
                }
                alguien = alguien.replaceAll("[-!56]+", "");
                Secur secur = new Secur();
                secur.saludo = alguien;
                // One random long feeds genera_saludo and is also sent as tempe, so both query
                // values come from a single draw.
                Long tiempo = new SecureRandom().nextLong();
                URL = "https://www.river-data.example/rio/nivela.php?s=" + SENSOR_NAME +
                        "&metric=" + secur.genera_saludo(descripcion, tiempo) +
                        "&tempe=" + tiempo.toString();
                String jsonString = new AlturaFetchr().getUrlString(URL);

                if (jsonString != "") {
                    parseJson(jsonString);
                }
                Log.i(TAG, "Fetched contents of URL: " + jsonString);
            } catch (IOException ioe) {
                // Only IOException is caught here. After it, every field keeps its default and
                // onPostExecute takes the "Sin datos" path.
                Log.e(TAG, "Failed to fetch URL: ", ioe);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void sinUso) {

            // A failed poll returns before anything is saved, so the stored height and texts from
            // earlier polls stay as they are.
            if (fecha == null) {
                mInfoView.setText("Sin datos");
                return;
            }
            Locale locale = new Locale("es", "AR");
            // Temperature uses the es-AR locale, so 23.46 becomes "23,5 C". Humidity uses the
            // default locale, so 65.4 becomes "65 %".
            mTemperaturaView.setText(String.format(locale,"%2.1f", temperatura) + " C");
            mHumedadView.setText(String.format("%2.0f", humedad) + " %");
            mInfoView.setText("Actualizado " + fecha);

            // A message of one character or less counts as none, and the message line is hidden.
            if (mensaje != null && mensaje.length() > 1) {
                mMsgView.setVisibility(View.VISIBLE);
                mMsgView.setText(mensaje);
            } else {
                mMsgView.setVisibility(View.INVISIBLE);
                mMsgView.setText("");
            }

            Log.i(TAG, "mAltura" + mAltura + " rate:" + rate + " speed:" + (altura-mAltura) );
            // The old mAltura is logged first for comparison, then overwritten with the new
            // reading.
            mSpeed = (float) rate;
            mAltura = altura;

            Log.i(TAG, altura + " cm Speed:" + mSpeed);
            updateRiver(altura);
            // Posting the flower move defers it to a later pass of the UI loop, after updateRiver
            // has moved the river.
            Runnable floresRunnable = new Runnable() {
                @Override
                public void run() {

                    moveFlower(mFlorView, 0, 0.0f);
                }
            };
            Handler myHandler = new Handler();
            myHandler.post(floresRunnable);

            saveAltura();
            // Only the first successful reading starts the repeating animation loops. Later polls
            // only move the flower once each.
            if (! mFirstAcquired) {
                mFirstAcquired = true;
                startAnimation();
            }

        }




        private void onUpdateClick() {
            mAltura += 10;
            updateRiver(mAltura);
            return;
        }

        /**
         * Expects {"med":[[altura, temperatura, humedad, fecha, hora, ?, rate, ...]], "msg":...}.
         * Index 5 is never read. An exception stops parsing at that field, so anything read before
         * it stays set.
         */
        private void parseJson(String jsonString) {

            try {
                JSONObject muestra = new JSONObject(jsonString);
                JSONArray medidas = muestra.getJSONArray("med");
                JSONArray current = medidas.getJSONArray(0);

                altura = current.getInt(0);
                temperatura = current.getDouble(1);
                humedad = current.getDouble(2);
                // If reading stops after this line, fecha stays in the raw server format and
                // onPostExecute still shows it.
                fecha = current.getString(3);   // yyyy-MM-dd
                hora = current.getString(4);    // HH:mm:ss

                rate = current.getDouble(6);

                Date d = new Date();
                Secur.Log("ALTURA", "fecha: " + fecha);
                SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // If the date and time cannot be parsed, d keeps the current device time, and that
                // time is what gets displayed.
                try {
                    d = serverFormat.parse(fecha + " " + hora);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reformats the server's timestamp for display, dropping the seconds.
                fecha = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(d);
                Secur.Log("ALTURA", "fecha: " + fecha);

                // A missing "msg" throws here after every reading field is set, so the reading is
                // still shown with no message.
                mensaje = muestra.getString("msg");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, jsonString);
            }

        }
    }

    private Boolean mFirstAcquired = false;

    /**
     * Starts the three loops with staggered first delays of 100, 2000 and 5500 ms. Each runnable
     * then reschedules itself.
     */
    private void startAnimation() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;

        // La primera vez anima los peces y las plantas.
        handlerFish.postDelayed(runnableFish, 100);

        //  Algas y flor
        handlerPlant.postDelayed(runnablePlant, 2000);

        //  Bolsa y botella
        handlerBag.postDelayed(runnableBag, 5500);
    }

    /**
     * Anima el rio desde arriba hasta la mitad de la pantalla.
     */
    protected void alMedio() {
        Secur.Log("XX", "h:" + mMainView.getHeight());
        ObjectAnimator.ofFloat(mRioView, "y", 0, mMainView.getHeight()/2).setDuration(1000).start();
    }

    /**
     * Anima los peces
     */
    Handler handlerFish = new Handler();
    /**
     * Created in an instance initializer. mRand is declared further down but is only read when the
     * runnable runs, after construction has finished.
     */
    Runnable runnableFish;
    {
        runnableFish = new Runnable() {
            @Override
            public void run() {

                // Mostrar dorado o boga o vieja
                moveFish();

                // Hacer que los peces no se muevan al mismo tiempo
                int time = FISH_TIME + (mRand.nextInt(2000));
                // Adds 0 to 1999 ms to FISH_TIME, so each fish starts 4000 to 5999 ms after the
                // previous one.
                handlerFish.postDelayed(this, time);
            }
        };

    }
    /**
     * Anima las plantas
     */
    Handler handlerPlant = new Handler();
    Runnable runnablePlant;
    {
        runnablePlant = new Runnable() {
            @Override
            public void run() {

                // Mostrar alga
                moveFlower(mPlantView, 0, 0.0f);

                // Hacer que las plantas no se muevan al mismo tiempo
                int time = FLOWER_TIME + (mRand.nextInt(2000));
                // Plants repeat every 6000 to 7999 ms.
                handlerPlant.postDelayed(this, time);
            }
        };

    }

    Handler handlerBag = new Handler();
    Runnable runnableBag;
    {
        runnableBag = new Runnable() {
            @Override
            public void run() {

                ImageView flotanteView = mBagView;
                // One draw picks the item and sets the wait. For example, bag = 7000 is above
                // 5000, so the bottle moves, and the next run comes 6000 + 7000 + 1000 = 14000 ms
                // later.
                int bag = mRand.nextInt(BAG_WAIT);


                if (bag > BAG_WAIT/2) {
                    flotanteView = mBottleView;
                }
                // A third of the item's height is added to its y, so it floats lower and only the
                // top part shows above the surface.
                float margen = flotanteView.getHeight()/3.0f; // Altura visible

                moveFlower(flotanteView, 0, margen);

                // Hacer que bolsa y botella no se muevan al mismo tiempo
                int time = BAG_TIME + bag + 1000;
                handlerBag.postDelayed(this, time);
            }
        };

    }

    /**
     * Below API 11 there is no setX or setY, so the position goes into new layout margins. Those
     * params replace any other layout rules the view had.
     */
    protected void viewSetXY(View vista, float x, float y) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) x;
            layoutParams.topMargin = (int) y;
            vista.setLayoutParams(layoutParams);
            return;
        }

        vista.setY(y);
        vista.setX(x);
    }

    /**
     * Shared by all three animation loops. It decides which fish swims, its depth, the extra
     * delays and bag or bottle.
     */
    final Random mRand = new Random();

    /**
     * Returns without animating while mAltura is 0, meaning no height yet, or while the chosen
     * fish has width 0 because it is not laid out.
     */
    protected void moveFish() {

        if (mAltura == 0) return;
        ImageView pesView = mDorado;
        switch (mRand.nextInt(3)) {
            case 0:
                pesView = mDorado;
                break;
            case 1:
                pesView = mBoga;
                break;
            case 2:
                pesView = mVieja;
                break;
        }
        int pescadoAncho = pesView.getWidth();
        if (pescadoAncho == 0) return;
        int inicio, fin;
        /** -1 desde la derecha, +1 desde la izquierda */
        float direccion = (mBajaIzq ? +1.0f : -1.0f);
        int riol = mRioView.getWidth();
        if (mSpeed * direccion > 0.0f) {
            inicio = - pescadoAncho;
            fin = riol;
            pesView.setScaleX(-1.0f);
        } else {
            pesView.setScaleX(1.0f);
            fin = - pescadoAncho;
            inicio = riol;
        }

        pesView.setVisibility(View.VISIBLE);

        // Picks a random depth between the river surface and the bottom of the main view, leaving
        // room for the fish's own height.
        int free = mMainView.getHeight() - mRioView.getTop() - pesView.getHeight();
        float y = mRioView.getY() + mRand.nextFloat() * free;

        // This fish always swims 10 px above the bottom instead of at a random depth.
        if (pesView == mVieja) {
            y = mMainView.getHeight() - pesView.getHeight() - 10;
        }

        viewSetXY(pesView, inicio, y);
        // Each species gets its own speed curve over the same FISH_TIME, so the three fish move
        // differently.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(pesView, "x", inicio, fin).setDuration(FISH_TIME);
        if (pesView == mDorado) {
            objectAnimator.setInterpolator(new AccelerateInterpolator());
        } else if (pesView == mVieja) {
            objectAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        } else {
            objectAnimator.setInterpolator(new LinearInterpolator());
        }

        objectAnimator.start();
    }

    /**
     * Uses the same side rule as moveFish but never mirrors the image. demora becomes the
     * animator's start delay, and every call here passes 0.
     */
    private void moveFlower(ImageView flotanteView, long demora, float margen) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;

        if (mAltura == 0) return;
        int flotanteAncho = flotanteView.getWidth();
        if (flotanteAncho == 0) return;

        /** -1 desde la derecha, +1 desde la izquierda */
        float direccion = (mBajaIzq ? +1.0f : -1.0f);
        int inicio, fin;
        int riol = mRioView.getWidth();
        if (mSpeed * direccion > 0.0f) {
            inicio = - flotanteAncho;
            fin = riol;
        } else {
            fin = - flotanteAncho;
            inicio = riol;
        }

        flotanteView.setVisibility(View.VISIBLE);
        // Places the item on the river surface: its bottom sits 8 px below the river view's top,
        // plus margen.
        viewSetXY(flotanteView, inicio, mRioView.getY() - flotanteView.getHeight() + 8 + margen);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(flotanteView, "x", inicio, fin).setDuration(FLOWER_TIME);
        objectAnimator.setStartDelay(demora);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
     }

    int mainViewHeight() {

        Log.i(TAG, "windowHeight: " + mMainView.getHeight());
        return mMainView.getHeight();

    }

    /**
     * Mueve el rio y actualiza los mensajes
     * @param altura Altura en cm
     */
    protected void updateRiver(int altura) {
        // Only a positive rate shows the up arrow, so a zero rate shows the down arrow. Each call
        // also broadcasts the height to the widget.
        mRioView.setAltura(altura);
        mAlturaView.setText(altura + " cm");

        mCorrienteView.setVisibility(View.VISIBLE);

        if (mSpeed > 0) {
            mCorrienteView.setImageResource(R.drawable.arrowup);
        } else {
            mCorrienteView.setImageResource(R.drawable.arrowdown);
        }
        updateWidget(altura);

    }

    // Let's set a timer to poll again the server each 5 minutes:
    // (300000 milliseconds in 5 minutes)
    // If premium 2 minutes.

    public void startTimer() {
        //cancel a running Timer, then set a new one
        if (timer != null) timer.cancel();
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        // Polls every 5 minutes, or every 2 minutes when the Dique station is premium. The premium
        // state is read again each time the Timer restarts.
        long poll_interval = POLL_FREE_INTERVAL;
        if (isPremium(this, Estacion.Dique)) {
            poll_interval = POLL_PREMIUM_INTERVAL;
        }
        //schedule the timer, after the first 1000ms the TimerTask will run every poll_interval:
        timer.schedule(timerTask, 1000, poll_interval);
    }

    /**
     * timer is non-null after onCreate, because onCreate always calls startTimer.
     */
    public void stopTimer(){
        //stop the timer
        timer.cancel();
    }
    /**
     * Created during construction on the main thread, so tasks posted from the Timer thread run on
     * the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * The Timer runs its task on its own thread, which must not touch views, so the task only
     * posts pollServer to handler.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                //use a handler to poll the server on the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        pollServer();
                    }
                });
            }
        };
    }

    /**
     * commit writes synchronously, so the saved height and texts are on disk before the next poll.
     * The display strings are saved exactly as shown; a poll that fetched nothing saves nothing.
     */
    private void saveAltura() {
        SharedPreferences.Editor editSharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
        editSharedPreferences.putInt(PREF_KEY, mAltura);
        editSharedPreferences.putString(FECHA_PREF_KEY, mInfoView.getText().toString());
        editSharedPreferences.putString(TEMP_PREF_KEY, mTemperaturaView.getText().toString());
        editSharedPreferences.putString(HUM_PREF_KEY, mHumedadView.getText().toString());
        editSharedPreferences.commit();
    }

    /**
     * Keeps the offset in pixels for the alarm conversions and gives RioView the same offset in
     * cm.
     */
    private void setDiferencia(int diferenciaPx){

        mDiferencia = diferenciaPx;
        mRioView.setDiferencia(mRioView.pixelToCm(mDiferencia));

        Secur.Log(TAG, "mDiferencia:" + mDiferencia);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Secur.Log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Cancelled results skip the switch and only restart the Timer below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CONFIG_RESULT_CODE:

                    mMuelleIzq = data.getBooleanExtra(MUELLE_ALTURA_KEY, true);
                    mBajaIzq = data.getBooleanExtra(BAJA_ALTURA_KEY, true);

                    // The levels arrive as screen pixels. storeLevelToPref converts them using the
                    // offset set just before it.
                    int level = data.getIntExtra(ALERT_ALTURA_KEY, 0);
                    int lowlevel = data.getIntExtra(LOW_ALERT_ALTURA_KEY, 0);

                    int newAltura = data.getIntExtra(NEW_ALTURA_KEY, 0);
                    // Adds how far the user dragged the level to the existing offset. For example,
                    // a captured height of 300 px, a returned height of 320 px and an offset of 10
                    // px give a new offset of 30 px.
                    setDiferencia(newAltura - mCurrentHeight + mDiferencia);
                    mRioView.setAltura(mCurrentHeight);

                    // Must run after setDiferencia, because it subtracts the new offset before
                    // converting to cm.
                    storeLevelToPref(level, lowlevel);

                    boolean enviarNotificacion = data.getBooleanExtra(MOVED_ALERT_KEY, false);
                    if (enviarNotificacion) {
                        storeLevelToServer();
                    }
                    updateMuelle();

                    break;
                case PRONO_RESULT_CODE:
                    break;
            }
        }
        // Runs for every result, including cancelled ones, because each result-returning screen is
        // opened after stopTimer (the share chooser is not). startTimer replaces any running Timer.
        startTimer();
    }

    /**
     * Removes the zero-level offset from each pixel level, converts it to cm, and saves both
     * alarms with the offset and both direction flags. For example, level_px 250 with an offset of
     * 30 px stores pixelToCm(220).
     */
    private void storeLevelToPref(int level_px, int lowlevelpx) {

        int level = level_px - mDiferencia;
        mAlertAltura = mRioView.pixelToCm(level);
        int lowlevel = lowlevelpx - mDiferencia;
        mLowAlertAltura = mRioView.pixelToCm(lowlevel);

        SharedPreferences.Editor editSharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
        editSharedPreferences.putInt(ALARM_PREF_KEY, mAlertAltura);
        editSharedPreferences.putInt(LOW_ALARM_PREF_KEY, mLowAlertAltura);
        editSharedPreferences.putInt(DIF_PREF_KEY, mDiferencia);
        editSharedPreferences.putBoolean(MUELLE_PREF_KEY, mMuelleIzq);
        editSharedPreferences.putBoolean(BAJA_PREF_KEY, mBajaIzq);

        editSharedPreferences.commit();

        Secur.Log(TAG, "alarm level:" + mAlertAltura);

    }

    /**
     * Silently does nothing when offline. The levels stay saved locally either way.
     */
    private void storeLevelToServer() {

        if (! checkInternet(this)) return;
        // Builds a form body such as "i=0&d=...&a=...&l=...". Every value is in cm, including the
        // offset, which is converted here from pixels.
        String postData = "i=" + 0;
        int diferenciacm = mRioView.pixelToCm(mDiferencia);
        postData += "&d=" + diferenciacm;
        postData += "&a=" + mAlertAltura; // Alerta alta en cm
        postData += "&l=" + mLowAlertAltura; // Alerta baja en cm

        PostTask postTask = new PostTask();
        postTask.mURL = ALERT_ALTURA_URL;
        postTask.execute(postData);

    }

    void saveData() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.apply();
    }

    void loadData()
    {
        getPreferences(Context.MODE_PRIVATE);
    }

    // Config Message Activity
    // ##########################
    public void onConfigButtonClick(View view) {

        stopTimer();

        // The redirect uses startActivity without a result, so onActivityResult does not run and
        // polling stays stopped until startTimer is called again.
        if (mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this));
            return;
        }
        // Captured so that onActivityResult can measure how far the user moved the level.
        mCurrentHeight = mRioView.getAlturaPx();

        int alert_px = mRioView.cmToPixel(mAlertAltura) + mDiferencia;
        alert_px = mRioView.alturaToY(alert_px);

        int lowalert_px = mRioView.cmToPixel(mLowAlertAltura) + mDiferencia;
        lowalert_px = mRioView.alturaToY(lowalert_px);

        Intent configActivityIntent = LevelActivity.getIntent(this, mRioView.getPosY(), mMuelleIzq, mBajaIzq,
                mDiferencia, mCurrentHeight);
        startActivityForResult(configActivityIntent, CONFIG_RESULT_CODE);
    }

    // Photo Activity
    // ##########################
    public void onPhotoButtonClick(View view) {

        stopTimer();

        if (mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this));
            return;
        }
        // Users without premium get the purchase screen for a result, and its result restarts
        // polling. Premium users go on to the camera permission check.
        if (!isPremium(MainActivity.this, Estacion.Dique)) {
            Intent showPremiumActivity = PremiumActivity.getIntent(MainActivity.this, Estacion.Dique);
            startActivityForResult(showPremiumActivity, PREMIUM_RESULT_CODE);
        } else {
            requestPhotoPermission();
        }
    }

    /**
     * Before API 23 permissions are granted at install time, so the photo screen opens directly.
     */
    private void requestPhotoPermission() {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            showPhotoActivity();
            return;
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showPhotoActivity();
            return;
        }

        // After a previous denial, the explanation panel is shown instead of asking again, and
        // polling goes on while it shows. Its close button then asks for camera permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                Manifest.permission.CAMERA)) {
            mPermisosView.setVisibility(View.VISIBLE);
            startTimer();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Passes the shown height text and a temperature and humidity line to the photo screen. Before
     * API 23 a separate screen is used. Request code 0 only restarts polling on return.
     */
    private void showPhotoActivity() {
        String info = "Temperatura: " + mTemperaturaView.getText() + " Humedad: " + mHumedadView.getText();

        Intent photoIntent;
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            photoIntent = PhotoKitKatActivity.getIntent(this, mAlturaView.getText().toString(), info);
        } else {
            photoIntent = PhotoActivity.getIntent(this, mAlturaView.getText().toString(), info);
        }
        startActivityForResult(photoIntent, 0);

    }

    // Chart Activity
    // ##########################
    public void onChartButtonClick(View view) {

        // The chart screen returns with request code 0, which only restarts the Timer.
        stopTimer();

        if (mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this));
            return;
        }
        Intent chartIntent = ChartActivity.getIntent(this);
        startActivityForResult(chartIntent, 0);
    }

    // Si el usuario acepta el permiso
    public void onPermisosCerrarClick(View view) {
        // Asking only on API 23 and later matches requestPhotoPermission, which shows this panel
        // only on those versions.
        mPermisosView.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    // Share Button Clicked.
    // ##########################
    public void onShareButtonClick(View view) {
        shareMainView();
    }

    /**
     * Hides the buttons and shows the URL and app name, so the captured bitmap has the branding
     * but no controls. Everything is restored after the chooser starts.
     */
    private void shareMainView() {
        Button buttonConfig = (Button) findViewById(R.id.buttonConfig);
        Button buttonPhoto = (Button) findViewById(R.id.buttonPhoto);
        Button buttonShare= (Button) findViewById(R.id.buttonShare);
        Button buttonChart = (Button) findViewById(R.id.buttonChart);
        Button buttonWind = (Button) findViewById(R.id.buttonWind);
        Button buttonHelp = (Button) findViewById(R.id.buttonInfo);
        Button buttonProno = (Button) findViewById(R.id.buttonProno);

        Button[] buttonViews = new Button[]{buttonConfig, buttonPhoto, buttonShare, buttonChart, buttonWind, buttonHelp, buttonProno};

        mProgressBar.setVisibility(View.VISIBLE);

        mMainView.setDrawingCacheEnabled(true);
        mUrlView.setVisibility(View.VISIBLE);
        mAppNameView.setVisibility(View.VISIBLE);
        for (Button button : buttonViews) {
            button.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(View.INVISIBLE);

        // The drawing cache is built right away with the changed visibilities. The bitmap is
        // copied before the cache is disabled, because disabling it discards the cache.
        mMainView.buildDrawingCache(true);

        Bitmap bm = Bitmap.createBitmap(mMainView.getDrawingCache());
        mMainView.setDrawingCacheEnabled(false);

        // Hands the bitmap and mFile to Ui.getImageUri, then shares the file through the
        // FileProvider authority from resources, as a content URI.
        Ui.getImageUri(this, bm, mFile);
        Uri uri = FileProvider.getUriForFile(this,
                getString(R.string.file_provider_authority),
                mFile);

        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "http://www.river-level.example");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Altura del rio " + mAlturaView.getText());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");
            // Request code 10 brings control back through onActivityResult, which calls
            // startTimer. startTimer cancels the running Timer first, so only one Timer is left.
            startActivityForResult(Intent.createChooser(intent, "Altura del rio"), 10);
        } else {
            Ui.showDialog(this, "Sin almacenamiento", "No fue posible guardar la imagen para compartir. Verifique la tarjeta SD.");
        }

        mUrlView.setVisibility(View.INVISIBLE);
        mAppNameView.setVisibility(View.INVISIBLE);
        for (Button button : buttonViews) {
            button.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults array, which a cancelled request produces, is treated as a denial.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareMainView();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPhotoActivity();

                } else {
                    // No photo screen opens, so no activity result restarts polling.
                    startTimer();
                }
                return;
            }
        }
    }

    /**
     * Wind and info open without stopTimer, so polling goes on behind them.
     */
    public void onButtonWindClick(View view) {

        Intent windIntent = WindActivity.getIntent(this);
        startActivity(windIntent);

    }

    public void onButtonInfoClick(View view) {

        Intent infoIntent = InfoActivity.getIntent(this);
        startActivity(infoIntent);

    }

    /**
     * Stops polling while the forecast screen is open. Its PRONO_RESULT_CODE result restarts
     * polling through onActivityResult.
     */
    public void onButtonPronoClick(View view) {

        stopTimer();

        if (mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this));
            return;
        }
        Intent pronoIntent = PronoActivity.getIntent(this);
        startActivityForResult(pronoIntent, PRONO_RESULT_CODE);

    }

    /**
     * An explicit intent to RioAppWidget with action "ALTURA_CHANGED", carrying the height in cm
     * as "ALTURA_EXTRA".
     */
    private void updateWidget(int altura) {
        //  Widget
        Intent intent = new Intent(this, RioAppWidget.class);
        // The intent does not have to include the package name
        intent.setAction("ALTURA_CHANGED");
        // Uses the extras to pass the data
        intent.putExtra("ALTURA_EXTRA", altura);

        sendBroadcast(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the main view to redraw when the activity comes back to the front.
        if (mMainView != null) mMainView.invalidate();
    }

    @Override
    protected void onDestroy() {
        // Stops polling and removes the pending animation runnables, so none of them runs against
        // views of a destroyed activity.
        stopTimer();
        handlerFish.removeCallbacks(runnableFish);
        handlerPlant.removeCallbacks(runnablePlant);
        handlerBag.removeCallbacks(runnableBag);
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }
}
