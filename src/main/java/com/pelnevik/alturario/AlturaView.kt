/*
 * Builds a river-gauge screen inside a FrameLayout: it shows station readings and animates fish,
 * plants and litter drifting across the river. Each constructor calls init, which reads the styled
 * attribute and then calls inflateFields to bind the child views, wire the click listeners and
 * start three self-reposting animation loops. setStationInfo and setInfoText store the latest
 * height in mAltura, and setStationInfo also stores the rate in mSpeed. moveFish and moveFlower
 * read these fields on every run: a height of 0 suppresses all animation, and the sign of mSpeed
 * times the mBajaIzq factor picks the drift direction.
 */
package com.pelnevik.alturario

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import java.util.Locale
import java.util.Random

class AlturaView : FrameLayout {

    /**
     * Backing field for exampleString, filled from the XML attribute in init.
     */
    private var _exampleString: String? = null

    /**
     * Last value given to setDiferencia, kept only for logging; RioView receives its own copy.
     */
    private var mDiferenciaCm: Int = 0
    lateinit var mRioView: RioView
    lateinit var mMainView: RelativeLayout
    lateinit var mDorado: ImageView
    lateinit var mBoga: ImageView
    lateinit var mVieja: ImageView
    lateinit var mAlturaView: TextView
    lateinit var mTemperaturaView: TextView
    lateinit var mHumedadView: TextView
    lateinit var mInfoView: TextView
    private lateinit var mMsgView: TextView
    var mMuelleView: ImageView? = null
    private lateinit var mFlorView: ImageView
    private lateinit var mErrorView: TextView
    private lateinit var mPlantView: ImageView
    private lateinit var mBagView: ImageView
    private lateinit var mBottleView: ImageView
    private lateinit var mCorrienteView: ImageView
    lateinit var imageViewJuncos: ImageView
    lateinit var imageViewAvellaneda: ImageView
    private var mCurrentHeight: Int = 0
    private var mPermisosView: View? = null
    lateinit var mConfigButton: Button
    lateinit var mUrlView: TextView
    lateinit var mAppNameView: TextView
    lateinit var mUbicacionView: TextView
    private lateinit var textViewFlag: TextView
    private lateinit var textViewWind: TextView
    lateinit var mCieloLayout: FrameLayout

    /**
     * Read only by updateMuelle: true leaves the pier image unmirrored, false flips it
     * horizontally.
     */
    var mMuelleIzq: Boolean = true
    /**
     * Turned into a sign factor of +1 or -1; multiplied by mSpeed, it decides whether objects
     * drift left-to-right or right-to-left.
     */
    var mBajaIzq = true
    private lateinit var mUpdateButton: Button
    /**
     * Latest river height. Zero means no data, and moveFish and moveFlower then return at once.
     */
    var mAltura: Int = 0
    /**
     * Station rate from setStationInfo. A value above 0 shows the up arrow; zero or negative shows
     * the down arrow.
     */
    private var mSpeed: Float = 0f
    internal val mRand = Random()

    var exampleString: String?
        get() = _exampleString
        set(exampleString) {
            _exampleString = exampleString
        }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * The attributes are read and recycled before inflateFields runs, so every lateinit view is
     * bound before any setter can touch it.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {

        val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AlturaView, defStyle, 0)

        // Reads the AlturaView styleable's exampleString attribute (index 3) as the example string.
        _exampleString = typedArray.getString(R.styleable.AlturaView_exampleString)
        typedArray.recycle()

        inflateFields()
    }

    fun inflateFields() {
        // Passing this as the parent attaches the layout's children here, so the findViewById
        // calls below resolve against them.
        inflate(context, R.layout.view_altura, this)
        mRioView = findViewById(R.id.rioView)
        mMainView = findViewById(R.id.mainView)
        mCieloLayout = findViewById(R.id.cieloLayout)
        mDorado = findViewById(R.id.doradoView)
        mBoga = findViewById(R.id.bogaView)
        mVieja = findViewById(R.id.viejaView)
        mAlturaView = findViewById(R.id.alturaTextView)
        mTemperaturaView = findViewById(R.id.tempView)
        mHumedadView = findViewById(R.id.humView)
        mInfoView = findViewById(R.id.infoView)
        mMsgView = findViewById(R.id.msgView)
        mErrorView = findViewById(R.id.errorTextView)
        mFlorView = findViewById(R.id.florView)
        mPlantView = findViewById(R.id.plantView)
        mBagView = findViewById(R.id.bagView)
        mBottleView = findViewById(R.id.bottleView)
        mCorrienteView = findViewById(R.id.corrienteImageView)
        imageViewJuncos = findViewById(R.id.imageViewJuncos)
        mAppNameView = findViewById(R.id.appNameTextView)
        mUrlView = findViewById(R.id.urlTextView)
        mMuelleView = findViewById(R.id.imageViewMuelle)
        mUbicacionView = findViewById(R.id.viewUbicacion)
        mConfigButton = findViewById(R.id.buttonConfig)
        textViewFlag = findViewById(R.id.textViewFlag)
        textViewWind = findViewById(R.id.textViewWind)

        imageViewAvellaneda = findViewById(R.id.imageViewAvellaneda)
        // Tapping the bag or bottle hides it until the litter loop picks it again and moveFlower
        // makes it visible.
        mBagView.setOnClickListener { view ->
            view.visibility = View.INVISIBLE
            Toast.makeText(context, "¡Gracias por limpiar el rio!", Toast.LENGTH_LONG).show()
        }
        mBottleView.setOnClickListener { view ->
            view.visibility = View.INVISIBLE
            Toast.makeText(context, "¡Gracias por limpiar el rio!", Toast.LENGTH_LONG).show()
        }

        mPermisosView = findViewById(R.id.permisosView)

        mUpdateButton = findViewById(R.id.buttonUpdate)
        // Steps the height by 10 and wraps past 300 back to 0, for example 300 becomes 310 and
        // then 0. Only mAltura changes, not the label or RioView, so a wrap to 0 halts the
        // animations.
        mUpdateButton.setOnClickListener {
            mAltura += 10
            if (mAltura > 300) {
                mAltura = 0
            }
        }
        val fontAwesomeFont = FontManager.getTypeface(context.applicationContext, "fonts/fontawesome-webfont.ttf")

        FontManager.markAsIconContainer(findViewById(R.id.buttonConfig), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonPhoto), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonChart), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonShare), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonInfo), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonProno), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonWind), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.textViewFlag), fontAwesomeFont)

        // This loop reposts itself every 4000 ms, matching the fish animation duration, so at most
        // one fish swim starts per period. The loops post through this view, so while it is
        // detached their next runs wait for it to be attached again.
        post(object : Runnable {
            override fun run() {
                moveFish()
                postDelayed(this, 4000)
            }

        })
        // Plant loop: the first run comes 1500 ms after inflation, and later runs follow every
        // 6000 to 7999 ms.
        postDelayed(object : Runnable {
            override fun run() {
                moveFlower(mPlantView, 0, 0f)
                postDelayed(this, mRand.nextInt(2000) + 6000L)
            }
        }, 1500)
        postDelayed(object : Runnable {
            override fun run() {
                // v does two jobs. It picks the bottle when above 5000 and the bag otherwise, and
                // it sets the next delay to v + 7000 ms. For example, v = 6200 picks the bottle
                // and reschedules after 13200 ms.
                var v = mRand.nextInt(10000)
                var bolsa = mBagView
                if (v > 5000) {
                    bolsa = mBottleView
                }
                var top = bolsa.height / 3f
                moveFlower(bolsa, 0, top)
                postDelayed(this, v + 1000 + 6000L)
            }
        }, 2500)

        // Test hook that applies fixed readings with a random height from 0 to 199.
        findViewById<Button>(R.id.buttonCambia).setOnClickListener { v ->
            setStationInfo(32.1, 55.0, "hoy", "", 1.0, (mRand.nextFloat() * 200f).toInt())
        }
    }

    /**
     * Stores the height and updates the labels but does not call updateRiver, so RioView keeps its
     * old height until onViewAppear or setStationInfo runs.
     */
    fun setInfoText(fecha: String, altura: Int, temperatura: String, humedad: String) {
        mInfoView.text = fecha
        mAltura = altura
        mTemperaturaView.text = temperatura
        mHumedadView.text = humedad
        mAlturaView.text = altura.toString()
    }

    fun setStationInfo(temperatura: Double, humedad: Double, fecha: String,
                       mensaje: String, rate: Double, altura: Int) {
        // An empty date is treated as a connection failure. Temperature, humidity and mAltura keep
        // their previous values.
        if (fecha == "") {
            mInfoView.text = "Sin actualizar por error de conexión"
            mAlturaView.text = "--"
            return
        }
        // Temperature is formatted with the es-AR locale, so 32.1 shows as "32,1 C". Humidity uses
        // the default locale, so 55.0 shows as "55 %".
        mTemperaturaView.text = String.format(Locale("es", "AR"), "%2.1f", temperatura) + " C"
        mHumedadView.text = String.format("%2.0f", humedad) + " %"
        mInfoView.text = "Actualizado " + fecha
        // The message view is shown only for text longer than one character. Otherwise its
        // visibility is left unchanged, so an earlier message stays on screen.
        if (mensaje.length > 1) {
            mMsgView.visibility = View.VISIBLE
            mMsgView.text = mensaje
        }
        // mSpeed must be set before updateRiver, which picks the arrow from it.
        mSpeed = rate.toFloat()
        mAltura = altura
        updateRiver(altura)
        // The flower animation is posted to the calling thread's looper, so it runs after
        // setStationInfo returns.
        var handler = Handler()
        handler.post(Runnable { moveFlower(mFlorView, 0, 0f) })
        // The reeds face right for a positive rate and are mirrored back for zero or negative.
        if (rate > 0) {
            imageViewJuncos.scaleX = -1.0f
        } else {
            imageViewJuncos.scaleX = 1.0f
        }
    }

    /**
     * Pushes the height to RioView and the label, then shows the current arrow.
     */
    protected fun updateRiver(altura: Int) {
        mRioView.setAltura(altura)
        mAlturaView.text = altura.toString()
        mCorrienteView.visibility = View.VISIBLE
        if (mSpeed > 0f) {
            mCorrienteView.setImageResource(R.drawable.arrowup)
        } else {
            mCorrienteView.setImageResource(R.drawable.arrowdown)
        }
        mAlturaView.invalidate()
    }

    /**
     * Looks the pier up again by id instead of using mMuelleView; both refer to the same view.
     */
    fun updateMuelle() {
        var muelleView = findViewById<ImageView>(R.id.imageViewMuelle)
        muelleView.scaleX = if (mMuelleIzq) 1.0f else -1.0f
    }

    /**
     * Drifts a floating view across the full river width in 6000 ms at constant speed. It skips
     * the run when there is no height or the view has not been measured yet, because its width is
     * then 0. With river width 1080, view width 120, mSpeed 1 and mBajaIzq true, translationX goes
     * from -120 to 1080. A speed of 0 gives a product of 0, so the view drifts right-to-left.
     */
    private fun moveFlower(flotanteView: ImageView, delay: Long, dy: Float) {
        if (mAltura == 0) {
            return
        }
        val flotanteW = flotanteView.width
        if (flotanteW == 0) {
            return
        }
        var factor = if (mBajaIzq) 1.0f else -1.0f
        var x1 = 0
        var x0 = 0
        var w = mRioView.width
        // Float across the river in the direction of the current
        if (mSpeed * factor > 0) {
            x0 = -flotanteW
            x1 = w
        } else {
            x1 = -flotanteW
            x0 = w
        }
        flotanteView.visibility = View.VISIBLE
        var animator = ObjectAnimator.ofFloat(flotanteView, "translationX", x0.toFloat(), x1.toFloat())
                .setDuration(6000)
        animator.setStartDelay(delay)
        animator.setInterpolator(LinearInterpolator())
        animator.start()
    }

    /**
     * Assumes the view sits in a RelativeLayout; any other params type throws ClassCastException.
     * Reassigning layoutParams requests a new layout.
     */
    protected fun viewSetXY(view: View, x: Float, y: Float) {
        val lp = view.layoutParams as RelativeLayout.LayoutParams
        lp.leftMargin = x.toInt()
        lp.topMargin = y.toInt()
        view.layoutParams = lp
    }

    /**
     * Same RelativeLayout assumption. A larger bottom margin lifts the view higher.
     */
    protected fun viewSetMarginBotom(view: View, y: Float) {
        val lp = view.layoutParams as RelativeLayout.LayoutParams
        lp.bottomMargin = y.toInt()
        view.layoutParams = lp
    }

    /**
     * Re-applies the stored height once the view becomes visible, for example after setInfoText.
     */
    fun onViewAppear() {
        Log.i("ALTURA", "OnViewAppear height:" + height)
        updateRiver(mAltura)
    }

    /**
     * Forwards the offset in centimetres to RioView, which does the drawing.
     */
    fun setDiferencia(cm: Int) {
        mDiferenciaCm = cm
        mRioView.setDiferencia(cm)
        Secur.Log("ALTURA", "mDiferencia:" + mDiferenciaCm)
    }

    /**
     * Swims one of three fish, chosen uniformly, across the river in 4000 ms. Direction follows
     * the same sign rule as moveFlower, and scaleX mirrors the fish to face its travel.
     */
    protected fun moveFish() {
        if (mAltura == 0) {
            return
        }
        // This default is always overwritten, since nextInt(3) only returns 0, 1 or 2.
        var pezView = mDorado
        val pez = mRand.nextInt(3)
        when (pez) {
            0 -> pezView = mDorado
            1 -> pezView = mBoga
            2 -> pezView = mVieja
        }
        val pezW = pezView.width
        if (pezW == 0) {
            return
        }

        var top = 0f

        var w = mRioView.width
        val factor = if (mBajaIzq) 1.0f else -1.0f

        var x1 = 0f
        var x0 = 0f
        if (mSpeed * factor > 0) {
            x0 = (-pezW).toFloat()
            x1 = w.toFloat()
            pezView.scaleX = -1.0f
        } else {
            pezView.scaleX = 1.0f
            x1 = (-pezW).toFloat()
            x0 = w.toFloat()
        }
        pezView.visibility = View.VISIBLE
        // h is the vertical room below the river's top edge. With a main height of 1800, a river
        // top of 1000 and a fish 100 tall, h is 700, so the bottom margin falls in [0, 700). The
        // vieja keeps margin 0 and stays on the bottom.
        val h = mMainView.height - mRioView.top - pezView.drawable.intrinsicHeight
        if (pezView !== mVieja) {
            top = mRand.nextFloat() * h
        }
        viewSetMarginBotom(pezView, top)
        val animator = ObjectAnimator.ofFloat(pezView, "translationX", x0, x1)
                .setDuration(4000)
        // Each fish has its own motion: the dorado speeds up, the vieja slows down at the end, and
        // the boga moves at constant speed.
        when (pezView) {
            mDorado ->
                animator.setInterpolator(AccelerateInterpolator())
            mVieja ->
                animator.setInterpolator(LinearOutSlowInInterpolator())
            else ->
                animator.setInterpolator(LinearInterpolator())
        }


        animator.start()
    }

    /**
     * Both wind views are shown or hidden together. The text is rewritten only when shown with a
     * non-null direction: "NE" and "12" give " NE 12 nudos".
     */
    fun setInfoWind(show: Boolean, dir: String?, nudos: String?) {
        textViewFlag.visibility = if (show) View.VISIBLE else View.GONE
        textViewWind.visibility = if (!show) View.GONE else View.VISIBLE
        if (show && dir != null) {
            textViewWind.text = " " + dir + " " + nudos + " nudos"
        }
    }

    /**
     * Replaces the whole main layout background, behind the river and sky.
     */
    fun setSkyColor(d: Drawable) {
        mMainView.background = d
    }

    /**
     * Exposes the sky container so callers can add or change its children.
     */
    fun getSky(): FrameLayout {
        return mCieloLayout
    }
}
