/*
 * Shows text lines in a vertical RecyclerView through LongTextAdapter; onCreate appends the lines
 * to texto before attaching the adapter.
 */
package com.pelnevik.alturario.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevik.alturario.R

class PrivacyActivity : AppCompatActivity() {

    /**
     * Each activity instance starts with an empty list, so recreating the screen does not
     * duplicate lines.
     */
    var texto: MutableList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy)

        // The lines are added before the adapter is created, so the first layout shows them
        // without any change notification.
        texto.add("linea 1")
        texto.add("linea 2")

        var recyclerLongText = findViewById<RecyclerView>(R.id.recyclerLongText)
        recyclerLongText.layoutManager = LinearLayoutManager(this)
        recyclerLongText.adapter = LongTextAdapter(this, texto)
    }

    companion object{
        @JvmStatic
        fun getIntent(context: Context): Intent{
            return Intent(context, PrivacyActivity::class.java)
        }
    }
}
