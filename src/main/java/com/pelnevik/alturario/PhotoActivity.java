package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;

/**
 * The photo screen started on SDK 23 and up: the same screen as PhotoKitKatActivity, started
 * with the same extras.
 */
public class PhotoActivity extends PhotoKitKatActivity {

    /** Create a Intent with the arguments supplied these will be passed to the PhotoActivity when started. **/
    public static Intent getIntent(Context context, String altura, String temperatura) {
        // Uses the parent's keys, so the same extras are read whichever of the two classes is
        // started.
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(ALTURA_PHOTO_KEY, altura);
        intent.putExtra(TEMP_PHOTO_KEY, temperatura);

        return intent;
    }
}
