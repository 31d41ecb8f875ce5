/*
 * Shows the info layout and wires its two buttons, each starting its own screen through that
 * screen's getIntent factory; the activity keeps no state and returns no result.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevik.alturario.legal.LegalActivity;
import com.pelnevik.alturario.legal.PrivacyActivity;

/**
 * Info screen (the info buttons): opens the legal notice and the privacy policy.
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * The returned explicit intent carries no extras, so callers need pass nothing but a context.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, InfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // The result of findViewById is used directly, so activity_info must contain both button
        // ids or onCreate throws.
        findViewById(R.id.btnLegal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LegalActivity.getIntent(InfoActivity.this));
            }
        });
        findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PrivacyActivity.getIntent(InfoActivity.this));
            }
        });
    }
}
