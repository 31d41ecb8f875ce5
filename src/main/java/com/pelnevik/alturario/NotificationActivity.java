/*
 * Shows a pushed message and offers three actions: go to TabStationActivity, open the forecast
 * page in a browser, or ask the server to stop level notifications. Text comes from the extras set
 * by getIntent; type NIVEL switches to a level-alarm layout and shows the opt-out button.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {

	public final static String MSGKEY = "Notif.msg";
	public final static String FECHAKEY = "Notif.date";
	public final static String TIPOKEY = "Notif.type";
	static final String NO_NOTIF_URL = "https://server.example/rio/nonotif.php";
	static final String SHN_PRONO_WEB_URL
			= "http://www.hidro.gov.ar/oceanografia/pronostico.asp";


	/**
	 * NEW_TASK with CLEAR_TASK starts the screen in a fresh task after clearing any existing one,
	 * and allows launching from a non-activity Context.
	 */
	public static Intent getIntent(Context packageContext, String msg, String fecha, String tipo)
	{
		Intent i = new Intent(packageContext, NotificationActivity.class);
		i.putExtra(MSGKEY, msg);
		i.putExtra(FECHAKEY, fecha);
		i.putExtra(TIPOKEY, tipo);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return i;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		Button mOkButton, mWebButton, mNoMoreButton;
		TextView mTextTitle, mTextBody, mTextComment;
		mNoMoreButton = (Button)findViewById(R.id.buttonNoMore);
		mWebButton = (Button)findViewById(R.id.buttonWeb);
		mOkButton = (Button)findViewById(R.id.dialogOkButton);
		mTextTitle = (TextView)findViewById(R.id.dialogTitle);
		mTextBody = (TextView)findViewById(R.id.dialogText);
		mTextComment = (TextView)findViewById(R.id.dialogComment);
		// A missing message becomes an empty body; other types keep the layout's default title,
		// comment and button visibility.
		if (getIntent() != null)
		{
			String msg = getIntent().getStringExtra(MSGKEY);
			if (msg == null) msg = "";
			mTextBody.setText(msg);
			String fecha = getIntent().getStringExtra(FECHAKEY);
			String tipo = getIntent().getStringExtra(TIPOKEY);
			if (tipo != null && "NIVEL".compareTo(tipo) == 0)
			{
				mTextTitle.setBackgroundResource(R.color.celeste);
				mTextTitle.setText(msg);
				// The date is prepended with no separator; a null date is dropped.
				String body =( fecha != null) ? fecha : "";
				body += "Ha superado el nivel de alarma";
				mTextBody.setText(body);
				mTextComment.setText("");
				mNoMoreButton.setVisibility(View.VISIBLE);
			}


		}

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP clears activities above an existing TabStationActivity instead of
				// stacking another copy.
				Intent i = new Intent (NotificationActivity.this, TabStationActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});

		mNoMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends only the user id; the toast appears at once, whatever the request's
				// outcome.
				PostTask pt = new PostTask();
				pt.mURL = NO_NOTIF_URL;
				String params = "p="+AlturaRioApplication.uniqueUserId;
				pt.execute(params);
				Toast.makeText(NotificationActivity.this, "No recibirá mas notificiones por nivel", Toast.LENGTH_LONG).show();
			}
		});

		mWebButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(SHN_PRONO_WEB_URL));
				startActivity(i);
			}
		});

	}
}
