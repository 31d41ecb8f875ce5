/*
 * Holds the state the whole app shares and sets it up when the process starts. onCreate
 * initializes Firebase and calls ApplicationKt.initKoin. It then loads or creates a persistent
 * user id and loads the stored notification token. It registers itself on the default EventBus and
 * starts the dolar and wind requests through Ok, whose results return as events and are stored in
 * public fields. It also asks Firebase for the current token and builds the tide repository before
 * the tide table is populated. A separate Compras log collects entries only after resetLog and is
 * sent once by doPostLog.
 */
package com.pelnevik.alturario;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelnevik.alturario.Event.ConvertLeveltoCMPostEvent;
import com.pelnevik.alturario.Event.DolarGetEvent;
import com.pelnevik.alturario.Event.NotificationType;
import com.pelnevik.alturario.Event.PostLogEvent;
import com.pelnevik.alturario.Event.PostNotificationEvent;
import com.pelnevik.alturario.Event.WindResponseEvent;
import com.pelnevik.alturario.activity.TideTableActivity;
import com.pelnevik.alturario.data.Tide;
import com.pelnevik.alturario.data.TideRepository;
import com.pelnevik.alturario.data.TideRoomDatabase;
import com.pelnevik.alturario.model.Dolar;
import com.pelnevik.alturario.model.WindResponse;
import com.pelnevik.alturario.tide.Utils;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlturaRioApplication extends Application {

    static final String TAG = "ALTURA";
    static final String UUID_KEY = "alturario.uuid";
    static final String TOKEN_KEY = "alturario.firebase.token";
    /**
     * These flags are set to 1 by the PostNotificationEvent handler, for level and prono
     * notifications respectively.
     */
    static final String TOKEN_LEVEL_NOTIF_SENT = "token.level.notif.2019.sent";
    static final String TOKEN_PRONO_NOTIF_SENT = "token.prono.notif.2019.sent";
    static final String TOKEN_INAPP_SENT = "token.inapp.2019.sent";
    public String mComprasLog = "";
    static final String GII1_UBICACION = "Rio Lujan y Canal Arias";
    static final String AVE1_UBICACION = "Puerto de San Isidro";
    /**
     * Static, so getNotificationToken can read it without an instance. It holds the last token
     * stored or received and stays null until one exists.
     */
    private static String notificationToken;
    /**
     * Numbers the Compras log entries and restarts at 0 on each resetLog.
     */
    private int mComprasCount = 0;
    /**
     * Gates both logCompras and doPostLog. It is true only between resetLog and the next
     * doPostLog.
     */
    private boolean mComprasLogEnabled = false;
    /**
     * Set once in onCreate and then read statically, for example when the token and the log are
     * posted.
     */
    public static String uniqueUserId;
    /**
     * Filled by the DolarGetEvent handler; null until the first rate arrives.
     */
    public Dolar dolarRate = null;
    public List<Tide> allTides;
    /**
     * Filled by the WindResponseEvent handler; null until the first response arrives.
     */
    public WindResponse windResponse;
    private TideRepository tideRepository;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        ApplicationKt.initKoin(this);

        // Generated only when no id is stored yet and then saved, so the same id is sent on later
        // launches.
        uniqueUserId = PrefUtil.Companion.getString(this, UUID_KEY);
        if (uniqueUserId == null) {
            uniqueUserId = UUID.randomUUID().toString();
            PrefUtil.Companion.setString(this, UUID_KEY, uniqueUserId);
        }

        // Loaded before the token fetch below, so setNotificationToken compares the fresh token
        // with the one stored.
        notificationToken = PrefUtil.Companion.getString(this, TOKEN_KEY);
        // Registered before the Ok requests start, so their result events can reach the handlers
        // at the end of this class.
        EventBus.getDefault().register(this);

        Ok ok = new Ok(this);
        ok.getDolar(0);
        ok.postWindCommand(new WindCommandLocal("", null));

        // The fetch is asynchronous. Each successful result goes to setNotificationToken, even
        // when the token is unchanged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        setNotificationToken(token);
                    }
                });

        // The repository is built before firstRunSetup asks TideTableActivity to populate the
        // tides.
        setupDependency();
        firstRunSetup();
    }

    private void firstRunSetup() {
        TideTableActivity.Companion.populateTide(this);
    }

    private void setupDependency() {
        final TideRoomDatabase db = TideRoomDatabase.Companion.getDatabase(this, Utils.INSTANCE.createApplicationScope());
        tideRepository = new TideRepository(db.tideDao());
    }

    public TideRepository getTideRepository() {
        return tideRepository;
    }

    /**
     * Runs only while logging is enabled. It sends the log with device details and the user id
     * through Ok, posts PostLogEvent and turns logging off, so each resetLog allows one send.
     */
    private void doPostLog() {
        if (mComprasLogEnabled) {
            String deviceInfo =
                    "SERIAL: " + Build.SERIAL +
                            "\nMODEL: " + Build.MODEL +
                            "\nID: " + Build.ID +
                            "\nManufacture: " + Build.MANUFACTURER +
                            "\nBrand: " + Build.BRAND +
                            "\nType: " + Build.TYPE +
                            "\nUser: " + Build.USER +
                            "\nBASE: " + 1 +
                            "\nINCREMENTAL: " + Build.VERSION.INCREMENTAL +
                            "\nSDK:  " + Build.VERSION.SDK +
                            "\nBOARD: " + Build.BOARD +
                            "\nBRAND: " + Build.BRAND +
                            "\nHOST: " + Build.HOST +
                            "\nFINGERPRINT: " + Build.FINGERPRINT +
                            "\nVersion Code: " + Build.VERSION.RELEASE +
                            "\nVersion Name: " + BuildConfig.VERSION_NAME;

            Ok ok = new Ok(this);
            ok.postLog(mComprasLog, deviceInfo, uniqueUserId);
            EventBus.getDefault().post(new PostLogEvent());
            mComprasLogEnabled = false;
        }
    }

    /**
     * Returns true when the process is not in the foreground, or when the keyguard restricts
     * input. It returns false only when the app is in the foreground and input is not restricted.
     */
    static boolean shouldShowNotification(Context context) {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            return true;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * Ignored until resetLog is called. Each entry gets the running count as a prefix, so two
     * calls after a reset give "0 a\n1 b\n".
     */
    public void logCompras(String entry) {
        if (!mComprasLogEnabled)
            return;
        mComprasLog += mComprasCount + " " + entry + "\n";
        mComprasCount++;
    }

    /**
     * Clears the log and the count, and enables collecting for the next doPostLog.
     */
    public void resetLog () {
        mComprasLogEnabled = true;
        mComprasLog = "";
        mComprasCount = 0;
    }

    /**
     * A null token is ignored. Otherwise the token is always posted together with the previous
     * token, which may be null, and the user id, whether or not it changed.
     */
    public void setNotificationToken(String t) {
        if (t == null)
            return;
        Ok ok = new Ok(this);
        boolean noCambioElToken = t.equals(notificationToken);
        ok.postNotificationToken(t, notificationToken, uniqueUserId);
        // A new token: the stored alarm positions (LevelActivity) reach the server again with it,
        // through DiqueStationFragment.
        SharedPreferences sp = getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE);
        // The sticky post keeps the event for a subscriber that registers later. Fires only when
        // the token changed and an alarm height is stored; a missing low alarm or difference is
        // sent as 0.
        if (!noCambioElToken && sp.contains("AlarmaYAltura.f"))
            EventBus.getDefault().postSticky(new ConvertLeveltoCMPostEvent(t, sp.getFloat("AlarmaYAltura.f", 0),
                    sp.getFloat("LowAlarmaYAltura.f", 0), sp.getInt("DiferenciaAlturaCM.i", 0)));
        // Updated only after the comparison and the post above, so these still see the previous
        // token.
        notificationToken = t;
        PrefUtil.Companion.setString(this, TOKEN_KEY, notificationToken);
    }

    public static String getNotificationToken() {
        return notificationToken;
    }

    /**
     * Marks the kind of notification just sent as done by storing 1 under its key. Other types
     * change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PostNotificationEvent event ) {
        if (event.tipo == NotificationType.LEVEL)
            PrefUtil.Companion.setInt(this, TOKEN_LEVEL_NOTIF_SENT, 1);
        if (event.tipo == NotificationType.ALARM_PRONO)
            PrefUtil.Companion.setInt(this, TOKEN_PRONO_NOTIF_SENT, 1);
    }

    /**
     * With no threadMode given, EventBus delivers on the posting thread.
     */
    @Subscribe
    public void onMessageEvent(DolarGetEvent event) {
        dolarRate = event.rate;
    }

    /**
     * Also delivered on the posting thread; the last response replaces any earlier one.
     */
    @Subscribe
    public void onMessageEvent(WindResponseEvent event) {
        windResponse = event.windResponse;
    }
}
