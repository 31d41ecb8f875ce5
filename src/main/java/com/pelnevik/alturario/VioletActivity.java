/*
 * Screen that shows the activity_violet layout and logs a VIOLET event with no parameters to
 * Firebase Analytics each time it is created; getIntent builds the intent that opens it.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class VioletActivity extends AppCompatActivity {

    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, VioletActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_violet);

        ProgressBar progreso = (ProgressBar) findViewById(R.id.progressBar3);
        Bundle params = new Bundle(); // define params

        FirebaseAnalytics.getInstance(this).logEvent("VIOLET", params);
    }
}
