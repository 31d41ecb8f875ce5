/*
 * Lets the user set a river-level offset and two alert levels by dragging arrows over a river
 * drawing, then saves them. onCreate reads the height and offset in cm from the intent and stored
 * arrow positions from the ALTURARIO preferences. onWindowFocusChanged converts cm to pixels and
 * places the arrows once layout sizes exist. Drags change the pixel offset mDiferencia or the
 * arrow Y values, and updateTextFlecha turns each arrow position back into a cm label.
 * okButtonClick stores the result, uploads it if an alert arrow moved, and posts a
 * ConfigChangeEvent.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.pelnevik.alturario.Event.ConfigChangeEvent;
import com.pelnevik.alturario.view.SkyBackground;

import org.greenrobot.eventbus.EventBus;

public class LevelActivity extends AppCompatActivity implements PreBuyDialog.PreDialogListener
{
	static final String TAG = "LEVEL";
	public static final String ALTURA_EXTRA_KEY = "level.altura";
	public static final String MUELLE_EXTRA_KEY = "level.muelle";
	public static final String BAJA_EXTRA_KEY = "level.baja";
	public static final String DIFERENCIA_EXTRA_KEY = "level.diferencia";
	public static final String ALERT_EXTRA_KEY = "level.alert";
	public static final String LOW_ALERT_EXTRA_KEY = "level.lowalert";
	public static final String CURRENT_HEIGHT_EXTRA_KEY = "level.current";
	public static final String ALTURACM_EXTRA_KEY = "level.altura.cm";
	public static final String DIFERENCIACM_EXTRA_KEY = "level.diferencia.cm";

	public static final int PREMIUM_RESULT_CODE = 46;

	private RioView mRioView;
	private RelativeLayout mMainView;
	private ImageView mBlancaFlecha;
	private ImageView mRojaFlecha;
	private ImageView mAmarillaFlecha;
	private TextView mTextAlturaRoja;
	private TextView mTextAlturaAmarilla;
	/**
	 * Grip offsets between the finger's raw Y and the arrow's Y, taken on ACTION_DOWN so the arrow
	 * does not jump; the reset button zeroes them so arrows land exactly on given Y values.
	 */
	private float mDeltaRojaY = 0.0f;
	private float mDeltaAmarillaY =  0.0f;
	private float mDeltaY;
	/**
	 * Top Y of the red and yellow arrows in layout coordinates, loaded from preferences and saved
	 * back as floats on OK.
	 */
	private float mAlertY = 0.0f;
	private float mLowAlertY = 0.0f;
	/**
	 * Set once an alert arrow is dragged; they gate the server upload and fill MovedAlert.altura.
	 */
	private boolean movioSuperior = false;
	private boolean movioInferior = false;
	private Button		mAcceptButton;
	private int mAlturacm = 0;
	private int mDiferenciacm = 0;
	private boolean mMuelleIzq;
	private boolean mBajaIzq;
	/**
	 * mCurrentHeight and mDiferencia hold the intent height and the offset in pixels, filled in
	 * onWindowFocusChanged.
	 */
	private int mCurrentHeight;
	private int mDiferencia;

	/**
	 * onCreate reads only the two cm extras set by getIntentCM, and takes the muelle and baja
	 * flags from AlturaManager.
	 */
	public static Intent getIntent(Context context,
								   int altura,
								   boolean muelleIzq,
								   boolean bajaIzq,
								   int diferencia, int currentHeight)
	{
		Intent i = new Intent(context, LevelActivity.class);
		i.putExtra(ALTURA_EXTRA_KEY,altura);
		i.putExtra(MUELLE_EXTRA_KEY,muelleIzq);
		i.putExtra(BAJA_EXTRA_KEY,bajaIzq);
		i.putExtra(DIFERENCIA_EXTRA_KEY,diferencia);
		i.putExtra(CURRENT_HEIGHT_EXTRA_KEY,currentHeight);
		return i;
	}

	public static Intent getIntentCM(Context context,
								   int altura,
								   int diferencia)
	{
		Intent i = new Intent(context, LevelActivity.class);
		i.putExtra(DIFERENCIACM_EXTRA_KEY,diferencia);
		i.putExtra(ALTURACM_EXTRA_KEY, altura);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_level);
		mRioView = (RioView)findViewById(R.id.rioView);
		mMainView = (RelativeLayout)findViewById(R.id.levelView);
		mBlancaFlecha = (ImageView)findViewById(R.id.blancaView);
		mRojaFlecha = (ImageView)findViewById(R.id.rojaView);
		mAmarillaFlecha = (ImageView)findViewById(R.id.amarillaView);
		mTextAlturaRoja= (TextView)findViewById(R.id.textAlturaRoja);
		mTextAlturaAmarilla= (TextView)findViewById(R.id.textAlturaAmarilla);
		mBajaIzq = AlturaManager.INSTANCE.getBajaIzq();
		mMuelleIzq = AlturaManager.INSTANCE.getMuelleIzq();
		mAlturacm = getIntent().getIntExtra(ALTURACM_EXTRA_KEY, 0);
		mDiferenciacm = getIntent().getIntExtra(DIFERENCIACM_EXTRA_KEY, 0);
		mRioView.setDiferencia(mDiferenciacm);
		mRioView.setAltura(mAlturacm);
		mAcceptButton = (Button)findViewById(R.id.okButton);
		mAcceptButton.setEnabled(false);

		// Setup Background
		final RelativeLayout levelView = (RelativeLayout)findViewById(R.id.levelView);
		GradientDrawable gdl = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {SkyBackground.SKY_TOP_COLOR, SkyBackground.SKY_BOTTOM_COLOR});

		levelView.setBackground(gdl);

		SharedPreferences sp = getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE);
		// Defaults put the red arrow 300 px from the top and the yellow one 300 px above the
		// display bottom, e.g. 1620 on a 1920-pixel screen; the views only move in
		// onWindowFocusChanged.
		mAlertY = sp.getFloat("AlarmaYAltura.f", 300.0f);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mLowAlertY = sp.getFloat("LowAlarmaYAltura.f", metrics.heightPixels-300.0f);

		updateMuelle();
		updateBaja();

		Log.i(TAG, "Y inicial:" +mYBefore);
		Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
		FontManager.markAsIconContainer(findViewById(R.id.buttonArrow), iconFont);


		mBlancaFlecha.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Raw screen Y is used on both DOWN and MOVE, so the stored delta cancels the gap
				// between screen and view coordinates.
				float y = motionEvent.getRawY();
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					int currentY = mRioView.getPosY();
					// E.g. finger at 520 with the river at 500 gives 20, so a later move to 600
					// maps to 580.
					mDeltaY = y - currentY;
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					float newY = y  - mDeltaY;
					Secur.Log("MOVE", "MOVE:"+newY);
					int newRiverY = mRioView.alturaToY((int)Math.floor(newY));
					Secur.Log("MOVE", "h:"+newRiverY);
					// Both alert labels are recomputed because their cm values subtract this pixel
					// offset.
					mDiferencia = newRiverY - mCurrentHeight;
					Secur.Log("MOVE", "mDiferencia:"+mDiferencia);
					int diferenciacm = mRioView.pixelToCm(mDiferencia);
					mRioView.setDiferencia(diferenciacm);
					mRioView.setAltura(mAlturacm);
					updateTextFlecha(mAlertY,mRojaFlecha, mTextAlturaRoja);
					updateTextFlecha(mLowAlertY, mAmarillaFlecha, mTextAlturaAmarilla);
				}
				return true;
			}
		});


		mRojaFlecha.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				float y = motionEvent.getRawY();
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mDeltaRojaY = y - getViewY(mRojaFlecha);
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					moveFlechaRoja(y);
					movioSuperior = true;
					mAcceptButton.setEnabled(true);
				}
				return true;
			}
		});

		mAmarillaFlecha.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				float y = motionEvent.getRawY();
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mDeltaAmarillaY = y - getViewY(mAmarillaFlecha);
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					moveFlechaAmarilla(y);
					movioInferior = true;
					mAcceptButton.setEnabled(true);
				}
				return true;
			}
		});


		Button zeroButton = (Button)findViewById(R.id.buttonZero);
		zeroButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// Clears the offset so the river is drawn at the intent height and labels read the
				// arrows without any offset.
				mDiferencia = 0;
				mDiferenciacm = 0;
				mRioView.setDiferencia(mDiferencia);
				mRioView.setAltura(mAlturacm);
				updateTextFlecha(mAlertY,mRojaFlecha, mTextAlturaRoja);
				updateTextFlecha(mLowAlertY, mAmarillaFlecha, mTextAlturaAmarilla);
			}
		});

		Button resetAlarmsButton = (Button)findViewById(R.id.buttonResetAlarmas);
		resetAlarmsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// With zero grip offsets the arrows land at 10% and 85% of the layout height, e.g.
				// 100 and 850 for 1000 pixels.
				mDeltaRojaY = 0.0f;
				mDeltaAmarillaY = 0.0f;
				moveFlechaRoja(levelView.getHeight() * .10f);
				moveFlechaAmarilla(levelView.getHeight() * .85f);
				// Sends -1000 for both levels when online; the new arrow positions reach
				// preferences only through okButtonClick, which needs a later drag to enable OK.
				storeLevelToServer(-1000,-1000);
				movioInferior = false;
				movioSuperior = false;
				mAcceptButton.setEnabled(false);
				Log.d("ALTURA", "h:"+levelView.getHeight());
			}
		});
		Button resetPrefsButton = (Button)findViewById(R.id.buttonResetSharedPref);
		resetPrefsButton.setVisibility(View.GONE);

	}

	void moveRiver(float y)
	{
		int newRiverY = mRioView.pixelToCm(y);
		int diferencia = mRioView.alturaToY(newRiverY) -mAlturacm;
		mRioView.setDiferencia(diferencia);
		updateTextFlecha(mAlertY, mRojaFlecha, mTextAlturaRoja);
		updateTextFlecha(mLowAlertY, mAmarillaFlecha, mTextAlturaAmarilla);
	}

	/**
	 * Takes the arrow's vertical centre (integer half height, so a 41-pixel arrow adds 20), maps
	 * it through alturaToY, removes mDiferencia and converts to cm. okButtonClick repeats this
	 * arithmetic, so the two must stay in step.
	 */
	void updateTextFlecha(float y, ImageView view, TextView text)
	{
		int riverY = (int)Math.floor(y + (view.getHeight()/2));
		int y_to_h = mRioView.alturaToY(riverY);
		int y_to_dif = y_to_h - mDiferencia;
		int alturacm = mRioView.pixelToCm(y_to_dif);
		text.setText(Integer.toString(alturacm) + " cm");
	}

	/**
	 * From API 11 setY positions by translation and the label sits 4 px above the arrow; older
	 * versions get a new top margin, with one LayoutParams object given to arrow and label.
	 */
	void moveFlechaRoja(float y)
	{
		mAlertY = y - mDeltaRojaY;
		updateTextFlecha(mAlertY, mRojaFlecha, mTextAlturaRoja);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mTextAlturaRoja.setY(mAlertY - 4);
			mRojaFlecha.setY(mAlertY);
		}
		else
		{
// works for android lower 3.0
			RelativeLayout.LayoutParams myLayoutParams =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			myLayoutParams.topMargin = (int) mAlertY;
			mRojaFlecha.setLayoutParams(myLayoutParams);
			mTextAlturaRoja.setLayoutParams(myLayoutParams);

		}
	}

	void moveFlechaAmarilla(float y)
	{
		mLowAlertY = y - mDeltaAmarillaY;
		updateTextFlecha(mLowAlertY, mAmarillaFlecha, mTextAlturaAmarilla);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mTextAlturaAmarilla.setY(mLowAlertY - 4);
			mAmarillaFlecha.setY( mLowAlertY);
		}
		else
		{
// works for android lower 3.0
			RelativeLayout.LayoutParams myLayoutParams =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			myLayoutParams.topMargin = (int) mLowAlertY;
			mAmarillaFlecha.setLayoutParams(myLayoutParams);
			mTextAlturaAmarilla.setLayoutParams(myLayoutParams);

		}
	}

	/**
	 * mYBefore stays 0 until first computed and serves as the not-yet-initialised marker; mFirst
	 * applies the stored arrow positions only once.
	 */
	int mYBefore;
	boolean mFirst = false;

	/**
	 * Runs after layout, when RioView and the arrows have sizes, so conversions and placement
	 * happen here instead of in onCreate. It fires on every focus change; the guards keep later
	 * calls from resetting dragged positions, though a computed mYBefore of 0 repeats the first
	 * block.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mYBefore == 0)
		{
			mDiferencia = mRioView.cmToPixel(mDiferenciacm);
			mCurrentHeight = mRioView.cmToPixel(mAlturacm);
			mYBefore = mRioView.alturaToY(mCurrentHeight) - mDiferencia;

		}
		if (mFirst == false)
		{
			moveFlechaRoja(mAlertY);
			moveFlechaAmarilla(mLowAlertY);
			mFirst = true;
		}
	}

	int mainViewHeight()
	{
		Log.i(TAG, "windowHeight: "+mMainView.getHeight());
		return mMainView.getHeight();
	}

	public void cancelButtonClick(View view)
	{

		finish();
	}

	/**
	 * Flips a height measured from the bottom into a Y from the top, e.g. 200 in a 1000-pixel
	 * layout gives 800.
	 */
	float riverToView(float h)
	{
		return mainViewHeight()-h;
	}

	/**
	 * Reads Y the way moveFlecha* sets it: getY includes the setY translation, getTop reflects the
	 * margin used before API 11.
	 */
	float getViewY(View view)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			return view.getY();
		}
		else
		{
			return view.getTop();
		}
	}

	/**
	 * Recomputes both alert levels in cm as updateTextFlecha does and stores them in AlturaManager
	 * and preferences. Alert.altura carries the red level in pixels after removing the offset, not
	 * cm. setResult precedes finish so the caller sees it.
	 */
	public void okButtonClick(View view)
	{
		{
			Intent intent = new Intent();
			mDiferenciacm = mRioView.pixelToCm(mDiferencia);
			AlturaManager.INSTANCE.setDiferenciacm(mDiferenciacm);
			int riverY = (int)Math.floor(mAlertY + (mRojaFlecha.getHeight()/2));
			int y_to_h = mRioView.alturaToY(riverY);
			int y_to_dif = y_to_h - mDiferencia;
			int alturacm = mRioView.pixelToCm(y_to_dif);
			AlturaManager.INSTANCE.setBajaIzq(mBajaIzq);
			AlturaManager.INSTANCE.setMuelleIzq(mMuelleIzq);
			intent.putExtra("Baja.altura", mBajaIzq);
			intent.putExtra("Muelle.altura", mMuelleIzq);
			intent.putExtra("Alert.altura", y_to_dif);
			intent.putExtra("MovedAlert.altura", movioInferior | movioSuperior);
			int lowriverY = (int)Math.floor(mLowAlertY + (mAmarillaFlecha.getHeight()/2));
			int low_y_to_h = mRioView.alturaToY(lowriverY);
			int lowy_to_dif = low_y_to_h - mDiferencia;
			int loweralturacm = mRioView.pixelToCm(lowy_to_dif);
			setResult(RESULT_OK, intent);
			AlturaManager.INSTANCE.setAlertAltura(alturacm);
			AlturaManager.INSTANCE.setAlertLowAltura(loweralturacm);
			storeLevelToPref(mAlertY, mLowAlertY, mDiferenciacm, alturacm, loweralturacm);
			if (movioInferior | movioSuperior)
			{
				storeLevelToServer(alturacm, loweralturacm);
			}
			EventBus.getDefault().post(new ConfigChangeEvent());
		}
		finish();
	}

	/**
	 * Form-encoded POST with the current offset in cm, user id, notification token and both
	 * levels; with no connection nothing is sent or queued.
	 */
	private void storeLevelToServer(int alturacm, int loweralturacm)
	{
		if (MainActivity.checkInternet(this ) )
		{
			String post = "i=0&d=" + mRioView.pixelToCm(mDiferencia);
			post += "&p=" + AlturaRioApplication.uniqueUserId;
			post += "&t=" + AlturaRioApplication.getNotificationToken();
			post += "&a=" + alturacm;
			post += "&l=" + loweralturacm;
			post += "&o=2";
			post += "&f=1";
			PostTask pt = new PostTask();
			pt.mURL = "https://server.example/rio/notifica.php";
			pt.execute(post);
		}
	}


	public void onButtonArrowClick(View view)
	{
		mMuelleIzq = !mMuelleIzq;
		updateMuelle();
	}

	public void onButtonBajaClick(View view)
	{
		mBajaIzq = !mBajaIzq;
		updateBaja();
	}

	/**
	 * Below API 11 the flag still toggles but neither view changes.
	 */
	private void updateBaja()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ImageButton imgButton = (ImageButton) findViewById(R.id.imageButtonBaja);
			imgButton.setScaleX(mBajaIzq ? 1.0f : -1.0f);
			TextView textView = (TextView) findViewById(R.id.textViewBaja);
			textView.setText(getString(mBajaIzq ? R.string.bajaizq : R.string.bajader));
		}
	}

	private void updateMuelle()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ImageView fondoImageView = (ImageView) findViewById(R.id.imageViewFondo);
			fondoImageView.setScaleX(mMuelleIzq ? 1.0f : -1.0f);
		}
	}

	/**
	 * Runs each time the screen becomes visible, so a user still not premium after an OK return
	 * from PremiumActivity sees the dialog again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!MainActivity.isPremium(this, Estacion.Dique))
		{
			DialogFragment df = new PreBuyDialog();
			df.show(getSupportFragmentManager(), "prebuy");
		}

	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// User touched the dialog's positive button
		startActivityForResult(PremiumActivity.getIntent(this, Estacion.Dique),PREMIUM_RESULT_CODE);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// User touched the dialog's negative button
		finish();
	}

	/**
	 * Any non-OK result, such as a cancelled purchase, closes the screen without saving.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) finish();
	}

	/**
	 * Shares the AlarmaAltura.i and LowAlarmaAltura.i keys with the five-argument overload, so
	 * whichever runs last wins.
	 */
	private void storeLevelToPref(int y, int lowy, int diferencia) {
		SharedPreferences mPrefs = getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt("AlarmaAltura.i", y);
		edit.putInt("LowAlarmaAltura.i", lowy);
		edit.putInt("DiferenciaAltura.i", diferencia);
		edit.putBoolean("Muelle", mMuelleIzq);
		edit.putBoolean("Baja", mBajaIzq);

		edit.commit();


	}

	/**
	 * Saves the arrow Y values onCreate reads next time; commit writes synchronously, before
	 * okButtonClick finishes the activity.
	 */
	private void storeLevelToPref(float y, float lowy, int diferenciacm, int alturacm, int loweralturacm) {
		SharedPreferences mPrefs = getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putFloat("AlarmaYAltura.f", y);
		edit.putFloat("LowAlarmaYAltura.f", lowy);
		edit.putInt("DiferenciaAlturaCM.i", diferenciacm);
		edit.putBoolean("Muelle", mMuelleIzq);
		edit.putBoolean("Baja", mBajaIzq);
		edit.putInt("AlarmaAltura.i", alturacm);
		edit.putInt("LowAlarmaAltura.i", loweralturacm);

		edit.commit();


	}

}
