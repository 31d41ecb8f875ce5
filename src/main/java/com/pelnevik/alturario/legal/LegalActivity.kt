/*
 * Shows a screen built only from the activity_legal layout; callers get the launching Intent from
 * getIntent rather than naming the class.
 */
package com.pelnevik.alturario.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelnevik.alturario.R

class LegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_legal)
    }

    companion object{
        @JvmStatic
        fun getIntent(context: Context): Intent{
            return Intent(context, LegalActivity::class.java)
        }
    }
}
