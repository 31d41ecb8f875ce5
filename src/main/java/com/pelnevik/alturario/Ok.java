package com.pelnevik.alturario;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelnevik.alturario.Event.DolarGetEvent;
import com.pelnevik.alturario.Event.NotificationType;
import com.pelnevik.alturario.Event.PostNotificationEvent;
import com.pelnevik.alturario.Event.WindResponseEvent;
import com.pelnevik.alturario.model.Dolar;
import com.pelnevik.alturario.model.WindResponse;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's client of its own back end. Every call is asynchronous (OkHttp enqueue); results go
 * out on the default EventBus from OkHttp's callback thread, and failures are only logged.
 */
public class Ok {
    static final String TAG = "OK";

    /**
     * getDolar appends its int argument directly after v=, with no encoding.
     */
    static final String DOLAR_URL = "https://www.river-data.example/rio/dolar.php?v=";
    static final String STORE_TOKEN_URL = "https://www.river-data.example/rio/storetoken.php";

    /**
     * Used for the wind command's raw params string, which must already be form-encoded; nothing
     * here encodes it.
     */
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    /** One client for every instance, so connections and threads are shared. */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context mContext;

    /**
     * Only the application context is kept, so pending calls never hold on to an activity. A null
     * context stays null.
     */
    public Ok(Context context) {
        mContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * GET of the dollar rate; posts DolarGetEvent with the parsed {"Rate","Timestamp"}.
     */
    public void getDolar(int v) {
        Request request = new Request.Builder()
                .url(DOLAR_URL + v)
                .build();
        enqueue(request, new Answer() {
            @Override
            public void onBody(String body) {
                Dolar dolar;
                try {
                    // Gson maps the JSON fields by name onto Dolar. An empty body yields null,
                    // which the check below catches.
                    dolar = new Gson().fromJson(body, Dolar.class);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "dolar: " + e.getMessage());
                    // A malformed answer posts nothing, so subscribers keep their last rate.
                    return;
                }
                if (dolar != null) {
                    EventBus.getDefault().post(new DolarGetEvent(dolar));
                }
            }
        });
    }

    /**
     * Posts the command's params (form-encoded) to its urlPost, with its headers and cookies, the
     * way WindActivity polls the same source; posts WindResponseEvent with the parsed answer.
     */
    public void postWindCommand(final WindCommandLocal command) {
        // Without a post URL nothing is sent and no event is posted.
        if (command == null || command.urlPost == null) return;
        // A null params string sends an empty body instead of failing.
        String params = command.params != null ? command.params : "";
        Request.Builder builder = new Request.Builder()
                .url(command.urlPost)
                .post(RequestBody.create(params, FORM));
        if (command.headers != null) {
            for (Map.Entry<String, String> header : command.headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (command.cookiesHeader != null && !command.cookiesHeader.isEmpty()) {
            StringBuilder cookies = new StringBuilder();
            for (String cookie : command.cookiesHeader) {
                // Each cookie is followed by "; ", so ["a=1", "b=2"] becomes "a=1; b=2; ".
                cookies.append(cookie).append("; ");
            }
            // header() replaces earlier values of the same name, so this overrides any Cookie
            // entry taken from headers.
            builder.header("Cookie", cookies.toString());
        }
        enqueue(builder.build(), new Answer() {
            @Override
            public void onBody(String body) {
                // This runs on OkHttp's thread; subscribers that touch views must switch to the
                // main thread.
                WindResponse windResponse = command.parseJsonWind(body);
                EventBus.getDefault().post(new WindResponseEvent(windResponse));
            }
        });
    }

    /**
     * Sends the purchase log with the device description. No event (the caller posts PostLogEvent).
     */
    public void postLog(String log, String deviceInfo, String uid) {
        RequestBody body = new FormBody.Builder()
                .add("log", nz(log))
                .add("device", nz(deviceInfo))
                .add("uid", nz(uid))
                .build();
        // No handler here: success and failure both end in a log line only.
        post(MainActivity.LOGEA_URL, body, null);
    }

    /**
     * Registers the push token (and the one it replaces, empty when none) for the user; posts
     * PostNotificationEvent(LEVEL) once accepted.
     */
    public void postNotificationToken(String token, String oldToken, String uid) {
        RequestBody body = new FormBody.Builder()
                .add("token", nz(token))
                .add("old", nz(oldToken))
                .add("uid", nz(uid))
                .build();
        post(MainActivity.TOKEN_URL, body, new Answer() {
            @Override
            public void onBody(String answer) {
                EventBus.getDefault().post(new PostNotificationEvent(NotificationType.LEVEL));
            }
        });
    }

    /**
     * Keeps a completed purchase's token on the server. No event.
     */
    public void storeToken(String purchaseToken, String orderId, String uid, String sku) {
        RequestBody body = new FormBody.Builder()
                .add("token", nz(purchaseToken))
                .add("order", nz(orderId))
                .add("uid", nz(uid))
                .add("sku", nz(sku))
                .build();
        post(STORE_TOKEN_URL, body, null);
    }

    /**
     * Sends the level alarms to notifica.php with the same fields LevelActivity sends: the offset
     * (d) and the high (a) and low (l) alarm in cm, for user p and push token t. Posts
     * PostNotificationEvent(LEVEL) once accepted.
     */
    public void postSetLevelNotification(String uid, String token, float level, float low, int dif) {
        RequestBody body = new FormBody.Builder()
                .add("i", "0")
                .add("d", Integer.toString(dif))
                .add("p", nz(uid))
                .add("t", nz(token))
                .add("a", Integer.toString(Math.round(level)))
                .add("l", Integer.toString(Math.round(low)))
                .add("o", "2")
                .add("f", "1")
                .build();
        // The answer body is not inspected; any 2xx response counts as accepted.
        post(MainActivity.ALERT_ALTURA_URL, body, new Answer() {
            @Override
            public void onBody(String answer) {
                EventBus.getDefault().post(new PostNotificationEvent(NotificationType.LEVEL));
            }
        });
    }

    // ---- helpers ----

    /** Called with the body of a successful (2xx) answer, on OkHttp's thread. */
    private interface Answer {
        void onBody(String body);
    }

    /**
     * A null handler means fire and forget: nothing happens after the request except logging.
     */
    private void post(String url, RequestBody body, Answer handler) {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        enqueue(request, handler);
    }

    private void enqueue(final Request request, final Answer handler) {
        // Both callbacks run on OkHttp's dispatcher threads, not on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure, such as no connection or a timeout, is only logged: no event
                // is posted and the call is not retried.
                Log.e(TAG, "Failed " + request.url() + ": " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    ResponseBody responseBody = response.body();
                    // string() reads the whole body and can be called only once. The finally block
                    // closes the response even when reading throws.
                    body = responseBody != null ? responseBody.string() : "";
                } finally {
                    response.close();
                }
                // Checked after reading so that the response is always closed. A non-2xx answer
                // never reaches a handler.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Unexpected code " + response.code() + " from " + request.url());
                    return;
                }
                Secur.Log(TAG, request.url() + " -> " + body);
                if (handler != null) {
                    handler.onBody(body);
                }
            }
        });
    }

    /**
     * FormBody.Builder.add does not accept null, so a missing value is sent as an empty field.
     */
    private static String nz(String s) {
        return s != null ? s : "";
    }
}
