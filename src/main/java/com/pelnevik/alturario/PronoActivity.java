/*
 * Shows the river height forecast and tide table for premium users, and lets them set or clear a
 * height alarm on the server. Non-premium users get a pre-buy dialog in onStart; a successful
 * premium purchase returns through onActivityResult and starts the same fetch that onCreate starts
 * for premium users. FetchPronoTask downloads one JSON document, fills the two series lists and a
 * map of port forecasts in the background, then draws the chart and rebuilds the cards on the UI
 * thread. The alarm card posts the chosen height with postPronoTask, and the height is saved to
 * preferences only when the server accepts it.
 */
package com.pelnevik.alturario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnevik.alturario.activity.TideTableActivity;
import com.pelnevik.alturario.chart.RioMarkerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PronoActivity extends AppCompatActivity
    implements PreBuyDialog.PreDialogListener {

  /**
   * Request code for PremiumActivity; onActivityResult polls the server only when this code comes
   * back with RESULT_OK.
   */
  public final static int PREMIUM_RESULT_CODE = 44;
  final static String TAG              = "PRONO";
  final static String MAREAS_URL       = "https://www.riodata.example/rio/mareas.php";
  final static String PRONO_POST_URL   = "https://www.riodata.example/rio/prono.php";
  final static String PRONO_URL        = "https://www.riodata.example/rio/shnprono.json";
  /**
   * Keys matched against the "puerto" value of each "shn" entry in the fetched JSON to pick the
   * card for each port.
   */
  final static String SFO = "Pto. San Fernando";
  final static String BUE = "Pto. Buenos Aires";
  final static String PLA = "Pto. La Plata";
  Button mButtonNo;
  Button mButtonGetAlarm;
  /**
   * Alarm height in cm, or 0 for no alarm; only 200, 250, 280, 300 and 350 map to a radio button.
   */
  int mAlturaAlarma;
  /**
   * Date range text of the last parsed forecast, written by FetchPronoTask and shown again after
   * an alarm post succeeds.
   */
  String mFecha = "";
  ProgressBar mProgresBar;
  TextView mErrorView;
  TextView mInfoView;
  RelativeLayout mAlarmView;
  LinearLayout mCardLayout;
  LineChart chartsf;
  /**
   * Forecast and tide table points for the chart, filled by FetchPronoTask on its background
   * thread and read by loadCharts on the UI thread.
   */
  ArrayList<FechaAltura> pronoSf = new ArrayList<>();
  ArrayList<FechaAltura> mareaSf = new ArrayList<>();

  public static Intent getIntent(Context context) {
    return new Intent(context, PronoActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_prono);

    mAlturaAlarma = PrefUtil.Companion.getInt(getBaseContext(), "ShnAlarma", 0);
    mProgresBar = (ProgressBar) findViewById(R.id.progressBar4);

    mCardLayout = (LinearLayout) findViewById(R.id.cardLayout);
    mErrorView = (TextView) findViewById(R.id.textErrorProno);
    mInfoView = (TextView) findViewById(R.id.textInfo);
    chartsf = (LineChart) findViewById(R.id.chartLayoutMareaSF);

    chartsf.setNoDataText("Cargando datos de San Fernando...");

    // Premium users fetch at once; others wait for a purchase and onActivityResult.
    if (MainActivity.isPremium(this, Estacion.Dique)) {
      pollServer();
    }

    // Inflated with no parent because FetchPronoTask adds this card to mCardLayout only after the
    // forecast loads.
    mAlarmView = (RelativeLayout) getLayoutInflater().inflate(R.layout.card_prono_alarm, null);
    final RadioGroup rg = (RadioGroup) mAlarmView.findViewById(R.id.radioGroup);
    setCheckedRadio(rg);

    mButtonGetAlarm = (Button) mAlarmView.findViewById(R.id.buttonGetAlarm);
    mButtonGetAlarm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // If no radio button is checked the height stays 0, so the post is the same as the one the
        // No button sends.
        int altura = 0;
        switch (rg.getCheckedRadioButtonId()) {
          case R.id.radioButton200:
            altura = 200;
            break;
          case R.id.radioButton250:
            altura = 250;
            break;
          case R.id.radioButton280:
            altura = 280;
            break;
          case R.id.radioButton300:
            altura = 300;
            break;
          case R.id.radioButton350:
            altura = 350;
            break;
        }
        // Set before the post so postPronoTask can show it in the alert and save it once the
        // server accepts.
        mAlturaAlarma = altura;
        String param = getParamURL(AlturaRioApplication.uniqueUserId,
            altura,
            MainActivity.RegistrationId,
            AlturaRioApplication.getNotificationToken());

        postSetAlarmNotification(param);
      }
    });
    mButtonNo = (Button) mAlarmView.findViewById(R.id.buttonNo);
    mButtonNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mAlturaAlarma = 0;
        String param = getParamURL(AlturaRioApplication.uniqueUserId,
            0,
            MainActivity.RegistrationId,
            AlturaRioApplication.getNotificationToken());

        postSetAlarmNotification(param);
      }
    });
    Button btnTideTable = (Button) findViewById(R.id.buttonTideTable);
    btnTideTable.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(TideTableActivity.Companion.getIntent(PronoActivity.this));
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStart runs every time the activity becomes visible, so the dialog is shown again each time
    // while the user is not premium.
    if (!MainActivity.isPremium(this, Estacion.Dique)) {
      // Need to construct the pre sales window to buy the full content
      RelativeLayout view = (RelativeLayout) findViewById(R.id.prono_layout);

      PreBuyDialog preDialog = new PreBuyDialog();
      preDialog.show(getSupportFragmentManager(), "prebuy");
    }
  }

  /**
   * Fills the given layout with a buy view whose OK button opens PremiumActivity for a result and
   * whose close button ends this activity.
   */
  private void addBuyLayout(RelativeLayout layoutv) {
    final Activity activity = this;
    View child = LayoutInflater.from(this).inflate(R.layout.view_buy_premium, layoutv, false);
    Button button = (Button) child.findViewById(R.id.buttonOk);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startActivityForResult(PremiumActivity.getIntent(activity, Estacion.Dique),
            PREMIUM_RESULT_CODE);
      }
    });
    Button buttonCerrar = (Button) child.findViewById(R.id.buttonCerrar);
    buttonCerrar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.finish();
      }
    });
    layoutv.addView(child, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Maps the saved height to its radio button; 0 or any other value leaves the group as it is,
   * using 0 as the no-match mark.
   */
  private void setCheckedRadio(RadioGroup rg) {
    int checkId = 0;
    switch (mAlturaAlarma) {
      case 200:
        checkId = R.id.radioButton200;
        break;
      case 250:
        checkId = R.id.radioButton250;
        break;
      case 280:
        checkId = R.id.radioButton280;
        break;
      case 300:
        checkId = R.id.radioButton300;
        break;
      case 350:
        checkId = R.id.radioButton350;
        break;
      default:
        break;
    }
    if (checkId != 0) {
      rg.check(checkId);
    }
  }

  /**
   * When offline, checkInternet has already shown the error text, so nothing is sent.
   */
  private void postSetAlarmNotification(String postData) {
    if (!checkInternet()) {
      return;
    }
    mErrorView.setVisibility(View.INVISIBLE);
    mInfoView.setText("Enviando...");

    new postPronoTask().execute(postData);
  }

  /**
   * Posts the alarm query string; doInBackground stores the server's "result" in ok, and
   * onPostExecute reads it on the UI thread.
   */
  private class postPronoTask extends AsyncTask<String, Void, Void> {

    String ok;
    Button mButton;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mProgresBar.bringToFront();
      mProgresBar.setIndeterminate(true);
      mProgresBar.setVisibility(View.VISIBLE);
      // Looked up in the activity's view tree, where the alarm button sits once FetchPronoTask has
      // added the alarm card.
      mButton = (Button) findViewById(R.id.buttonGetAlarm);
      mButton.setText("Por favor espere");
    }

    @Override
    protected Void doInBackground(String... params) {
      try {
        // The query string built by getParamURL.
        String postData = params[0];
        AlarmPost altfr = new AlarmPost();
        String jsonString = altfr.postUrlString(PRONO_POST_URL, postData);
        // Skipped when the post throws IOException, which leaves ok null.
        parseJson(jsonString);
        Log.i(TAG, "Fetched contents of URL: " + jsonString);
      } catch (IOException ioe) {
        Log.e(TAG, "Failed to fetch URL: ", ioe);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {

      // Skip UI updates when the activity is no longer visible.
      if (!isShown()) {
        return;
      }

      mProgresBar.setIndeterminate(false);
      mProgresBar.setVisibility(View.INVISIBLE);
      // Restores the button label that onPreExecute replaced.
      mButton.setText(R.string.getalarmnotif);
      // A null result means the request or the JSON parse failed. It returns before the height is
      // saved.
      if (ok == null) {
        Bundle params = new Bundle();
        params.putString("Post", PRONO_POST_URL);
        FirebaseAnalytics.getInstance(PronoActivity.this).logEvent("ERROR", params);
        return;
      }
      // The server answers "0" once the alarm is cleared and "OK" once it is set; any other text
      // is shown as an error, and only these two answers save the height.
      if ("0".compareTo(ok) == 0) {
        mInfoView.setText(mFecha);
        showAlert(getString(R.string.alertshntitle), getString(R.string.alertnomore));
      } else if ("OK".compareTo(ok) == 0) {
        mInfoView.setText(mFecha);
        showAlert(getString(R.string.alertshntitle), getString(R.string.alertshntext) + " " + mAlturaAlarma + " cm");
      } else {
        mInfoView.setText("Error:" + ok);
        Bundle params = new Bundle();
        params.putString("Post", PRONO_POST_URL + ok);
        FirebaseAnalytics.getInstance(PronoActivity.this).logEvent("ERROR", params);
        return;
      }
      // Saved only after one of the two accepted answers, so the radio button chosen in
      // setCheckedRadio on the next launch matches the server.
      PrefUtil.Companion.setInt(getBaseContext(), "ShnAlarma", mAlturaAlarma);

    }

    /**
     * Any parse error, such as a body that is not JSON or has no "result" key, is logged and
     * leaves ok null.
     */
    private void parseJson(String jsonBody) {
      try {
        JSONObject jsonObj = new JSONObject(jsonBody);
        ok = jsonObj.getString("result");
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
        Log.e(TAG, jsonBody);
      }
    }
  }

  /**
   * Builds the post body by plain concatenation; for uid "u1", height 250, token "t" and a null
   * fcm it returns "uid=u1&alt=250&f=1&token=t", and a non-null fcm adds "&rid=" and its value.
   */
  public static String getParamURL(String uniqueID, int altura, String fcm, String token) {
    String p = "uid=" + uniqueID;
    p += "&alt=" + altura;
    p += "&f=1";
    p += "&token=" + token;
    if (fcm != null) {
      p += "&rid=" + fcm;
    }
    return p;
  }

  public void onButtonBack(View view) {
    finish();
  }

  /**
   * True only while the decor view and all its ancestors are visible and attached to a window.
   */
  private boolean isShown() {
    return (getWindow() != null)
        && (getWindow().getDecorView() != null)
        && (getWindow().getDecorView().isShown());
  }

  /**
   * Called from onCreate for premium users and from onActivityResult after a purchase.
   */
  private void pollServer() {
    if (!checkInternet()) {
      return;
    }
    mProgresBar.setVisibility(View.VISIBLE);
    mProgresBar.setIndeterminate(true);

    mErrorView.setVisibility(View.INVISIBLE);
    mInfoView.setText("Actualizando...");

    new FetchPronoTask().execute();
  }

  /**
   * Fetches forecast and tide data; info and pronos are written in doInBackground and read in
   * onPostExecute.
   */
  private class FetchPronoTask extends AsyncTask<Void, Void, Void> {

    String info;
    ArrayMap<String, Prono> pronos;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mProgresBar.bringToFront();
      mProgresBar.setIndeterminate(true);
      mProgresBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        AlturaFetchr altfr = new AlturaFetchr();
        String jsonString = altfr.getUrlString(MAREAS_URL);
        parseJson(jsonString);
        Log.i(TAG, "Fetched contents of URL: " + jsonString);
      } catch (IOException ioe) {
        Log.e(TAG, "Failed to fetch URL: ", ioe);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Clears the cards of any earlier fetch, which also detaches mAlarmView so it can be added
      // again below.
      mCardLayout.removeAllViews();
      loadCharts();
      mInfoView.setText(info);
      // pronos is null when the fetch threw and empty when no port parsed; either way this returns
      // before the progress bar is hidden and before any card is added.
      if (pronos == null || pronos.isEmpty()) {
        return;
      }
      mProgresBar.setIndeterminate(false);
      mProgresBar.setVisibility(View.INVISIBLE);


      // Cards are stacked as San Fernando, the alarm card, Buenos Aires, then La Plata; a port
      // card is added only when its entry has at least one tide.
      Prono p = pronos.get(SFO);
      if (p != null && p.mareas != null && p.mareas.length > 0) {
        PronoCardView cardView = new PronoCardView(PronoActivity.this);
        cardView.setData("SAN FERNANDO", p.mareas);
        mCardLayout.addView(cardView);
      }
      mCardLayout.addView(mAlarmView);

      p = pronos.get(BUE);
      if (p != null && p.mareas != null && p.mareas.length > 0) {
        PronoCardView cardView = new PronoCardView(PronoActivity.this);
        cardView.setData("BUENOS AIRES", p.mareas);
        mCardLayout.addView(cardView);
      }

      p = pronos.get(PLA);
      if (p != null && p.mareas != null && p.mareas.length > 0) {
        PronoCardView cardView = new PronoCardView(PronoActivity.this);
        cardView.setData("LA PLATA", p.mareas);
        mCardLayout.addView(cardView);
      }

      mCardLayout.invalidate();
    }

    /**
     * Expects "prono.sf" and "marea.sf" arrays of {f, a} points and a "shn" array of port entries;
     * the first error ends the parse, and anything read before it is kept.
     */
    private void parseJson(String jsonBody) {
      // Created before parsing, so after this call pronos is never null, only empty on an early
      // error.
      pronos = new ArrayMap<>();
      try {
        JSONObject jsonObj = new JSONObject(jsonBody);
        JSONObject jsonProno = jsonObj.getJSONObject("prono");
        JSONArray jsonList = jsonProno.getJSONArray("sf");
        for (int xi = 0; xi < jsonList.length(); ++xi) {
          FechaAltura tp = new FechaAltura();
          JSONObject jo = jsonList.getJSONObject(xi);
          tp.f = jo.getLong("f");
          tp.a = jo.getInt("a");
          // Points are appended to the existing lists.
          pronoSf.add(tp);
        }
        jsonList = jsonObj.getJSONObject("marea").getJSONArray("sf");
        for (int xi = 0; xi < jsonList.length(); ++xi) {
          FechaAltura tp = new FechaAltura();
          JSONObject jo = jsonList.getJSONObject(xi);
          tp.f = jo.getLong("f");
          tp.a = jo.getInt("a");
          mareaSf.add(tp);
        }
        jsonList = jsonObj.getJSONArray("shn");
        for (int xi = 0; xi < jsonList.length(); ++xi) {
          JSONObject p = jsonList.getJSONObject(xi);
          // Each port overwrites info and mFecha, so the text of the last "shn" entry wins, e.g.
          // fecha X, desde Y, hasta Z gives "X Y a Z".
          info = p.getString("fecha");
          info += " " + p.getString("desde") + " a " + p.getString("hasta");
          mFecha = info;

          JSONArray marealist = p.getJSONArray("marea");
          // Holds at most three tides: a fourth entry throws inside the try and ends the parse,
          // and fewer than three leave null slots.
          Marea[] mareas = new Marea[3];
          for (int mi = 0; mi < marealist.length(); ++mi) {
            JSONObject m = marealist.getJSONObject(mi);
            mareas[mi] = new Marea(m.getString("name"), m.getString("hora"), m.getString("altura"));
          }
          String name = p.getString("puerto");
          Prono prono = new Prono(name, p.getString("fecha"), p.getString("desde"), p.getString("hasta"), mareas);
          // A duplicate port name replaces the earlier entry.
          pronos.put(name, prono);
        }
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
        Log.e(TAG, jsonBody);
      }
    }
  }

  /**
   * Returns true when the active network is connected or connecting; otherwise shows the
   * no-internet text in mErrorView and returns false.
   */
  private boolean checkInternet() {
    ConnectivityManager connectivityManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo == null) {
      mErrorView.setVisibility(View.VISIBLE);
      mErrorView.setText(R.string.sininternet);
      return false;
    }
    if (networkInfo.isConnectedOrConnecting()) {
      return true;
    }
    mErrorView.setVisibility(View.VISIBLE);
    mErrorView.setText(R.string.sininternet);
    return false;
  }

  /**
   * A null listener on the OK button just dismisses the dialog.
   */
  public void showAlert(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message);
    if (builder != null) {
      builder.setCancelable(true)
          .setPositiveButton("OK", null)
          .create().show();
    }
  }

  /**
   * PreBuyDialog's buy button opens the purchase screen; its result arrives in onActivityResult.
   */
  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {
    startActivityForResult(PremiumActivity.getIntent(this, Estacion.Dique),
        PREMIUM_RESULT_CODE);
  }

  @Override
  public void onDialogNegativeClick(DialogFragment dialog) {
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any non-OK result, for any request code, ends the activity; an OK result for the premium
    // request starts the fetch.
    if (resultCode == RESULT_OK) {
      if (requestCode == PREMIUM_RESULT_CODE) {
        pollServer();
      }
    } else {
      finish();
    }
  }


  /**
   * Turns the parsed San Fernando points into chart entries and draws them on chartsf.
   */
  void loadCharts() {

    ArrayList<Entry> valSf = new ArrayList<>();
    ArrayList<Entry> marSf = new ArrayList<>();

    DosLong mm = makeDobleEntry(valSf, marSf, pronoSf, mareaSf);
    makeChartDoble(chartsf, valSf, marSf, "Pronóstico", "Tabla de mareas", mm.min, mm.max);
  }

  /**
   * Copies both series into chart entries and returns the earliest and latest time across them;
   * e.g. forecast times 100 and 200 with table times 50 and 300 give min 50 and max 300.
   */
  DosLong makeDobleEntry(List<Entry> valores, List<Entry> mareas, ArrayList<FechaAltura> pronostico, ArrayList<FechaAltura> medida) {
    long min = 0;
    long max = 0;
    if (pronostico == null || medida == null) {
      // A null list returns (0, 0) and leaves both entry lists empty, so makeChartDoble draws
      // nothing.
      return new DosLong(min, max);
    }
    if (pronostico == null || pronostico.size() == 0) {
      // With no forecast points, the first table point alone stands in as the forecast; the new
      // list rebinds only the parameter, so the caller's pronoSf is unchanged.
      pronostico = new ArrayList<>();
      if (medida.size() <= 0) {
        return new DosLong(min, max);
      }
      pronostico.add(medida.get(0));
    }
    int dsize = pronostico.size();
    int msize = dsize - 1;
    // Reads the first and last points as the time bounds, so the lists must already be in time
    // order.
    min = pronostico.get(0).f;
    max = pronostico.get(msize).f;
    if (medida != null && medida.size() > 0) {
      min = ((pronostico.get(0).f < medida.get(0).f) ? pronostico.get(0) : medida.get(0)).f;
      msize = medida.size() - 1;
      max = ((pronostico.get(dsize - 1).f > medida.get(msize).f) ? pronostico.get(dsize-1) : medida.get(msize)).f;
    }
    for (int xi = 0; xi < pronostico.size(); ++xi) {
      // f is in seconds; the axis formatter multiplies it by 1000 to build a Date.
      float valIdx = pronostico.get(xi).f;
      valores.add(new Entry(valIdx, pronostico.get(xi).a));
    }
    if (medida != null) {
      for (int xi = 0; xi < medida.size(); ++xi) {
        float valIdx = medida.get(xi).f;
        mareas.add(new Entry(valIdx, medida.get(xi).a));
      }
    }
    return new DosLong(min, max);
  }

  /**
   * Draws the forecast as a red line and, when present, the tide table as a filled brown line,
   * with date-time labels on the X axis and the latest time as the description.
   */
  void makeChartDoble(LineChart chart, List<Entry> valores, List<Entry> mareas, String lbl1, String lbl2, final long min, final long max) {

    // With no points the chart keeps its no-data text.
    if (valores.isEmpty() && mareas.isEmpty()) {
      return;
    }

    LineDataSet set1 = new LineDataSet(valores, lbl1);
    set1.setColor(Color.RED);
    set1.setValueTextColor(Color.BLACK);

    set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
    set1.setCubicIntensity(0.1f);

    set1.setDrawCircles(true);
    set1.setCircleColor(Color.RED);
    set1.setCircleHoleColor(Color.RED);

    set1.setDrawFilled(false);
    set1.setLineWidth(2f);
    set1.setValueTextSize(15f);

    set1.setDrawHorizontalHighlightIndicator(false);
    set1.setDrawVerticalHighlightIndicator(true);
    set1.setValueFormatter(new ValueFormatter() {
      @Override
      public String getFormattedValue(float value) {
        // Shows heights as whole numbers by truncating the float.
        return String.valueOf((int)value);
      }
    });
    set1.setHighlightEnabled(true);
    set1.setDrawHighlightIndicators(true);
    set1.setHighLightColor(Color.BLUE);

    final List<ILineDataSet> dataSets = new ArrayList<>();

    dataSets.add(set1);

    // line datasets for the circles and the fill in chart
    if (!mareas.isEmpty()) {
      LineDataSet set2 = new LineDataSet(mareas, lbl2);
      set2.setColor(ContextCompat.getColor(this, R.color.marron2));
      set2.setValueTextColor(Color.DKGRAY);

      set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
      set2.setCubicIntensity(0.1f);

      set2.setDrawCircles(true);
      set2.setValueTextSize(15f);
      set2.setCircleColor(ContextCompat.getColor(this, R.color.marron2));
      set2.setCircleHoleColor(ContextCompat.getColor(this, R.color.marron2));

      set2.setFillColor(ContextCompat.getColor(this, R.color.marronclaro));
      set2.setDrawFilled(true);
      set2.setFillAlpha(170);

      set2.setLineWidth(2f);
      set2.setDrawHorizontalHighlightIndicator(false);
      set2.setDrawVerticalHighlightIndicator(true);
      set2.setValueFormatter(new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
          return String.valueOf((int)value);
        }
      });

      dataSets.add(set2);
    }

    LineData dataBa = new LineData(dataSets);
    YAxis lyBa = chart.getAxisLeft();
    lyBa.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
    lyBa.setTextColor(Color.WHITE);
    lyBa.setDrawGridLines(false);
    lyBa.setGranularityEnabled(true);
    // Y axes are hidden; only the values drawn on the points show the heights.
    lyBa.setAxisMinimum(0f);
    lyBa.setEnabled(false);
    lyBa.setTextSize(12f);

    YAxis ryba = chart.getAxisRight();
    ryba.setEnabled(false);

    XAxis lxAxisBa = chart.getXAxis();
    lxAxisBa.setPosition(XAxis.XAxisPosition.BOTTOM);
    lxAxisBa.setLabelCount(6, false);
    lxAxisBa.setTextSize(11f);
    lxAxisBa.setDrawLabels(true);
    lxAxisBa.setCenterAxisLabels(false);
    lxAxisBa.setDrawAxisLine(false);
    lxAxisBa.setAxisLineWidth(4f);
    lxAxisBa.setAxisLineColor(ContextCompat.getColor(this, R.color.marron));
    lxAxisBa.setDrawGridLines(true);
    lxAxisBa.setTextColor(Color.WHITE);
    lxAxisBa.setValueFormatter(new ValueFormatter() {
      private SimpleDateFormat mFormatd = new SimpleDateFormat("dd/MM");
      private SimpleDateFormat mFormath = new SimpleDateFormat("HH:mm");

      @Override
      public String getFormattedValue(float value) {
        // Casts the seconds value to long before scaling to milliseconds; the "\n" between date
        // and time is what CustomXAxisRenderer splits on.
        Date resultdate = new Date((long)value * 1000);
        return mFormatd.format(resultdate) + "\n" + mFormath.format(resultdate);
      }
    });

    Legend legend = chart.getLegend();
    legend.setTextColor(Color.WHITE);
    legend.setFormSize(10f);
    legend.setForm(Legend.LegendForm.CIRCLE);
    legend.setTextSize(15f);

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    Description description = chart.getDescription();
    // max is in seconds, as in the axis formatter.
    Date latest = new Date(max * 1000);
    description.setText(sdf.format(latest));
    description.setTextSize(14f);

    chart.setDrawMarkers(true);
    RioMarkerView marker = new RioMarkerView(PronoActivity.this, R.layout.rio_marker_view);
    chart.setMarker(marker);
    chart.setGridBackgroundColor(ContextCompat.getColor(this, R.color.clarito));
    chart.setBackgroundResource(R.color.celeste);
    chart.setData(dataBa);
    // Zooms the X axis by 2 from the origin so only part of the range is visible and the rest is
    // reached by scrolling.
    chart.zoom(2f,1f,0f,0f);
    // Extra room under the chart for the second label line.
    chart.setExtraBottomOffset(20f);
    // Set after setData so the chart uses this renderer when invalidate redraws it.
    chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(),
        chart.getTransformer(YAxis.AxisDependency.LEFT)));
    chart.invalidate();
  }


  // Draws each X axis label as two lines: date and time.
  private class CustomXAxisRenderer extends XAxisRenderer {

    public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
      super(viewPortHandler, xAxis, trans);
    }

    /**
     * Needs a "\n" in the label, as the X axis formatter always adds; the time line is drawn one
     * text height below the date.
     */
    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
      String []labels = formattedLabel.split("\n");
      Utils.drawXAxisValue(c, labels[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
      Utils.drawXAxisValue(c, labels[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
    }
  }
}
