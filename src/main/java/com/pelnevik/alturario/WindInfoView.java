/*
 * Shows the latest wind reading in a card inflated from view_wind_info. updateInfo formats a
 * timestamp, the speed in knots and km/h and a compass heading, then hands the angle to the
 * embedded WindView to animate its arrow. The progress bar stays visible from inflation until the
 * first updateInfo call. Sharing snapshots the windMainView layout into a bitmap, passes it with
 * mFile to Ui, and sends a FileProvider URI through the delegate's chooser. Both delegate and
 * mFile come from outside this class and must be set before the share or permission-close buttons
 * are used.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnevik.alturario.util.Ui;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WindInfoView extends FrameLayout {
    public TextView titleWindInfo;
    public TextView dateTextView;
    public TextView windTextView;
    public TextView orientTextView;
    public TextView gustTextView;
    public TextView windKmTextView;
    public Button buttonShare;
    public ProgressBar progressBar;
    public WindView mWindView;
    public LinearLayout mPermisosView;
    /**
     * Receives the share intent and the permission request; nothing in this class assigns it.
     */
    public SharePermissionDelegate delegate;
    /**
     * Target file for the shared snapshot; this class only reads it.
     */
    public File mFile;

    public WindInfoView(Context context) {
        super(context);
        inflateFields();
    }

    public WindInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateFields();
    }

    public WindInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateFields();
    }

    /**
     * Called from every constructor: inflates the layout into this frame, looks up the child views
     * and wires both buttons. Labels are seeded from WindActivity's static strings only when those
     * are non-null, so a new view shows the last known values until updateInfo overwrites them.
     */
    public void inflateFields(){
        final Context context = getContext();
        inflate(context,R.layout.view_wind_info,this);
        mPermisosView=(LinearLayout)findViewById(R.id.permisosWindView);
        progressBar=(ProgressBar) findViewById(R.id.progressBar5);
        titleWindInfo = (TextView)findViewById(R.id.titleWindInfo);
        dateTextView = (TextView)findViewById(R.id.dateTextView);
        windTextView = (TextView)findViewById(R.id.windTextView);
        orientTextView = (TextView)findViewById(R.id.orientTextView);
        windKmTextView = (TextView)findViewById(R.id.windKmText);
        if (WindActivity.WindDirection != null){
            orientTextView.setText(WindActivity.WindDirection);
        }
        if (WindActivity.WindKnots != null){
            windTextView.setText(WindActivity.WindKnots);
        }
        if (WindActivity.WindKmh != null){
            windKmTextView.setText(WindActivity.WindKmh);
        }
        mWindView=(WindView)findViewById(R.id.viewWind);
        progressBar.setVisibility(View.VISIBLE);
        buttonShare = (Button)findViewById(R.id.buttonWindShare);
        buttonShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareButtonClick(WindInfoView.this);
            }
        });
        final Typeface font = FontManager.getTypeface(context.getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(buttonShare, font);

        Button mCerrar=(Button)findViewById(R.id.permisosWindCerrar);
        mCerrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPermisosCerrarClick(WindInfoView.this);
            }
        });
    }

    /**
     * Angle the arrow last animated to, used as the start of the next animation. It stores the raw
     * input angle, not the ±360-shifted target WindView may actually animate to.
     */
    float actualWindDirection =0;

    /**
     * Hides the spinner and sets the date before anything else, so a reading with null knots still
     * shows its time. Speed and direction are parsed as floats; a parse failure is caught and
     * printed, and any labels already set in this call stay as they are.
     */
    public void updateInfo(String fecha,String knots,String direccion) {
        progressBar.setVisibility(View.INVISIBLE);
        String fechaStr=dateConvert(fecha);
        dateTextView.setText(fechaStr);
        if (knots==null)
            return;
        try {
            Float vKnots = new Float(knots);
            // The es-AR locale uses a comma as decimal separator, so 10 knots shows as 10,0.
            windTextView.setText(String.format(new Locale("es","AR"), "%3.1f",vKnots));
            // One knot is 1.852 km/h; 10 knots gives 18.52, shown as 18,5.
            Float vKmh = vKnots * 1.852f;
            windKmTextView.setText(String.format(new Locale("es","AR"), "%3.1f",vKmh));
            Float angle=new Float(direccion);
            final String wDir=WindName(direccion);
            orientTextView.setText(wDir);
            mWindView.showArrow(true);
            // Speed is passed again so WindView can pick the arrow colour from it.
            mWindView.animateWindDirection(actualWindDirection, angle, 1000,new Float(knots));
            actualWindDirection = angle;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reformats a yyyy-MM-dd HH:mm:ss timestamp as dd-MM-yyyy HH:mm, dropping the seconds. Null or
     * unparseable input gives an empty string instead of an exception.
     */
    public static String dateConvert(String fecha) {
        if (fecha==null)
            return "";
        final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dtFecha = null;
        try {
            dtFecha=parser.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
            return  "";
        }
        final SimpleDateFormat destFormat =
                new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return destFormat.format(dtFecha);
    }

    /**
     * The permission request only exists from API 23 on, so older devices just hide the panel.
     */
    public void onPermisosCerrarClick(View view) {
        mPermisosView.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            delegate.requestPermissionForShare(this);
        }
    }

    public void onShareButtonClick(View view) {
        shareMainView();
    }

    /**
     * The share button is hidden and the title shown before the drawing cache is built, so the
     * snapshot includes the title but not the button. Both are restored afterwards, also on the
     * early return when there is no cache.
     */
    public void shareMainView() {
        TextView vTitulo=(TextView)findViewById(R.id.titleWindView);
        RelativeLayout vMainCompleto=(RelativeLayout)findViewById(R.id.windMainView);
        Button vShareButton=(Button)findViewById(R.id.buttonWindShare);
        vShareButton.setVisibility(View.INVISIBLE);
        vMainCompleto.setDrawingCacheEnabled(true);
        vTitulo.setVisibility(View.VISIBLE);
        vMainCompleto.buildDrawingCache(true);
        Bitmap b=null;
        if (vMainCompleto.getDrawingCache()==null) {
            vMainCompleto.setDrawingCacheEnabled(false);
            vTitulo.setVisibility(View.INVISIBLE);
            vShareButton.setVisibility(View.VISIBLE);
            return;
        }
        // The cache is copied before caching is disabled, because disabling it discards the cached
        // bitmap.
        b = Bitmap.createBitmap(vMainCompleto.getDrawingCache());
        vMainCompleto.setDrawingCacheEnabled(false);
        // Ui.getImageUri receives the bitmap and mFile; the URI that is shared is built by
        // FileProvider from mFile with the app's provider authority.
        Ui.getImageUri(getContext(), b, mFile);
        Uri imagenUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getString(R.string.file_provider_authority),
                mFile);
        if (imagenUri !=null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // Subject is built from whatever the labels currently show, so it matches the
            // snapshot.
            share.putExtra(Intent.EXTRA_SUBJECT, "Viento " + orientTextView.getText() + " " + windKmTextView.getText() + " Km/h " + windTextView.getText() + " nudos");
            share.putExtra(Intent.EXTRA_TEXT, "https://www.sitio-app.example");
            share.putExtra(Intent.EXTRA_STREAM, imagenUri);
            share.setType("image/jpeg");
            delegate.openChooser(share);
            // The Photo event is logged only when a URI was obtained; the Main event below is
            // logged whenever a cache existed, so a successful share logs two share events.
            Bundle bundle = new Bundle();
            bundle.putString("Wind", "Photo");
            FirebaseAnalytics.getInstance(getContext()).logEvent("share", bundle);
        }else{
            Ui.showDialog(getContext(),"Sin almacenamiento","No fue posible guardar la imagen para compartir. Verifique la tarjeta SD.");
        }

        // Restores the title and button hidden or shown for the snapshot.
        vTitulo.setVisibility(View.INVISIBLE);
        vShareButton.setVisibility(View.VISIBLE);
        Bundle bundle = new Bundle();
        bundle.putString("Wind", "Main");
        FirebaseAnalytics.getInstance(getContext()).logEvent("share", bundle);
    }

    /**
     * Maps degrees to one of 16 compass points with Spanish letters, O for west. Example: 100
     * becomes 111.25, and 111.25 / 22.5 = 4.94 gives index 4, E. For 348.75 the angle becomes
     * exactly 360, which is not above 360 and so is not wrapped; 360 / 22.5 = 16, which is why N
     * is repeated at index 16. A non-numeric angle throws to the caller.
     */
    public static String WindName(String angulo) {
        float angleWind=new Float(angulo);
        String [] orientWind={"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSO","SO","OSO","O","ONO","NO","NNO","N"};
        // shift by half a sector so each 22.5 degree sector is centred on its heading
        float angle=angleWind+11.25f;
        if (angle > 360)
            angle=angle -360;
        return orientWind[(int) Math.floor(angle / 22.5f)];
    }


}
