/*
 * Pre-purchase explanation view that inflates its layout into itself and picks the title text for
 * the Dique or SanIsidro station. A listener assigned to it is set on the yes button.
 */
package com.pelnevik.alturario

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class PreBuyView
@JvmOverloads
constructor(
    e : Estacion,
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var estacion : Estacion = e
     var listener: OnClickListener? = null
         set(value) {
             findViewById<Button>(R.id.buttonYesBuy).setOnClickListener(value)
         }

    init {
        // Runs after estacion is assigned from the constructor, so the title check sees the
        // station that was passed in.
        inflateFields()
    }

    fun inflateFields() {
        FrameLayout.inflate(context, R.layout.view_pre_buy,this)
        title = findViewById<TextView>(R.id.dialogTitle)
        if (estacion == Estacion.Dique)
            title.setText(R.string.dialog_explica_dique)

        // Any other station keeps the layout's own title text.
        if (estacion == Estacion.SanIsidro)
            title.setText(R.string.dialog_explica_sanisidro)
    }

    lateinit var title : TextView
}
