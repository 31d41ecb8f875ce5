/*
 * Shows one river gauge station's level, temperature and humidity, first from values cached in the
 * "ALTURARIO" shared preferences and then from a fresh server reading. A long press, or the
 * repeating timer set up by startTimer, calls pollServer, which runs FetchAlturaTask off the main
 * thread. The task's onPostExecute pushes the reading into the AlturaView. Only when a date was
 * parsed does it also store the reading in AlturaManager, rewrite the cache and, for "GII1",
 * broadcast to the widget. The actualizando flag lets the long-press handler skip a press while a
 * fetch is running; a separate hourly timer recolours the sky.
 */
package com.pelnevik.alturario

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.pelnevik.alturario.model.OpenWeatherResponse
import com.pelnevik.alturario.util.Ui
import com.pelnevik.alturario.view.SkyBackground
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.fixedRateTimer
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

open class StationFragment : Fragment(), ShareableView  {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Last known level, loaded from the cache in onCreateView and replaced only by a fetch that
     * produced a date.
     */
    var mAltura: Int = 0
    internal var timer: Timer? = null
    /**
     * Raised by pollServer and cleared when the task finishes or when there is no connection; the
     * long-press handler does not poll while it is true.
     */
    var actualizando = false
    lateinit var mFrameLayout: FrameLayout
    lateinit var skyTimer: Timer
    lateinit var mAlturaRioView: AlturaView
    val mSkyColor: SkyBackground = SkyBackground(SkyBackground.SKY_TOP_COLOR)
    private var mInfo: String = ""
    private var mHumedad: String = ""
    private var mTemperatura: String =""
    /**
     * Open so subclasses can use another sensor; it is the suffix of every cache key, e.g.
     * "Altura.i.GII1", and the value sent to the server.
     */
    open var sensorName = "GII1"
    open var estacion = Estacion.Dique
    lateinit var buttonConfig: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_station, container, false)
        // Assumes the view is created while the fragment is attached; a null activity throws here.
        val activity = activity!!
        val sharedPref = activity.getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE)

        mFrameLayout = v.findViewById(R.id.framelayout)

        // Missing entries default to empty, and the elvis operator turns a null from getString
        // into "" so the view never gets null text.
        mInfo = sharedPref.getString("Fecha."+sensorName,"") ?: ""
        mTemperatura = sharedPref.getString("Temperatura."+sensorName,"") ?: ""
        mHumedad = sharedPref.getString("Humedad."+sensorName,"") ?: ""

        mAlturaRioView = v.findViewById(R.id.alturaRioView)
        buttonConfig = v.findViewById(R.id.buttonConfig)

        var dim = getScreenHeight()
        System.out.print(dim)
        // Level defaults to 0 when this sensor has never been saved.
        mAltura = sharedPref.getInt("Altura.i."+sensorName, 0)
        mAlturaRioView.setInfoText(mInfo,mAltura,mTemperatura,mHumedad)

        // The river view gets a fixed height from getScreenHeight() instead of wrapping its
        // content.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight())
        mAlturaRioView.layoutParams = layoutParams
        mAlturaRioView.requestLayout()

        mAlturaRioView.setOnLongClickListener (View.OnLongClickListener {
                    // For any station other than Dique, a long press does nothing unless
                    // MainActivity.isPremium reports premium; returning true still consumes the
                    // press.
                    if (estacion != Estacion.Dique && !(MainActivity.isPremium(this@StationFragment.activity, estacion))) {
                        return@OnLongClickListener true
                    }
                if (!actualizando) {
                    pollServer()
                }
                true
        })

        mFrameLayout.invalidate()
        // Refresh the sky colours every hour
        skyTimer= fixedRateTimer("horaSky", false, initialDelay = 10, period = 3600 * 1000) {
            val activity = this@StationFragment.activity
            activity?.runOnUiThread {
                Log.e("SKYYYY", "SKY HORAAA")
                updateSky()
            }
        }
        // Colours the sky synchronously before the view is returned, without waiting for the first
        // tick.
        updateSky()
        return v
    }

    fun updateSky() {
        val calendar: Calendar = Calendar.getInstance()
        val hora: Int = calendar.get(Calendar.HOUR_OF_DAY)
        val minuto: Int = calendar.get(Calendar.MINUTE)
        // Hour and minute are combined by OpenWeatherResponse.hour2dec into one Double, which
        // SkyBackground applies to the view's sky.
        val h : Double = OpenWeatherResponse.hour2dec(hora, minuto)

        mSkyColor.updateSky(mAlturaRioView.getSky(), h)
    }

    override fun onStop() {
        super.onStop()
        // Only the polling timer stops here; the sky timer runs until onDestroyView.
        stopTimer()
        Log.d("STATION", " onStop")

    }

    fun startTimer() {
        // Repeated calls keep a single Timer; stopTimer resets it to null so the next call builds
        // a new one.
        if (timer == null) {
            // Handler() binds to the calling thread's looper, so startTimer must run on the main
            // thread for pollServer to be posted there.
            val handler = Handler()
            val task = object : TimerTask() {
                override fun run() {
                    handler.post { pollServer() }
                }
            }
            timer = Timer()
            // Poll period in minutes: 2 if premium for Dique, otherwise 5, e.g. 1000*60*5 = 300000
            // ms between polls, with the first poll after 1000 ms.
            val downMinutes:Long = if (MainActivity.isPremium(activity, Estacion.Dique)) {
                2
            }
            else {
                5
            }
            timer?.schedule(task, 1000, 1000*60 * downMinutes)
        }
    }

    fun stopTimer() {
        // A cancelled java.util.Timer cannot be reused, so the field is cleared as well.
        if (timer != null)
            timer!!.cancel()
        timer = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The sky timer lives as long as the view it colours; onCreateView makes a new one.
        skyTimer.cancel()
    }

    internal fun pollServer() {
        actualizando = true
        if (activity == null) {
            return
        }
        // The host activity must be a TabStationActivity, or this cast throws.
        val act: TabStationActivity = activity as TabStationActivity
        if (act.isInternetConnected()) {
            // AsyncTask.execute must be called on the main thread; the sensor name is passed as a
            // parameter.
            FetchAlturaTask().execute(sensorName)
        }
        else {
            // No task will clear the flag on this path, so it is reset here.
            mAlturaRioView.mInfoView.setText(R.string.sininternet)
            actualizando = false
        }
    }


    /**
     * Values come from the view's text fields, so the cache holds what setStationInfo displayed,
     * under the same keys that onCreateView reads.
     */
    private fun saveAltura() {
        val activity = activity
        if (activity != null) {
            val sharedPref = activity.getSharedPreferences("ALTURARIO", Context.MODE_PRIVATE)
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                editor.putInt("Altura.i."+sensorName, mAltura)
                editor.putString("Fecha."+sensorName, mAlturaRioView.mInfoView.getText().toString())
                editor.putString("Temperatura."+sensorName, mAlturaRioView.mTemperaturaView.getText().toString())
                editor.putString("Humedad."+sensorName, mAlturaRioView.mHumedadView.getText().toString())
                editor.apply()
                editor.commit()
            }
        }
    }

    private fun updateWidget(altura: Int) {
        // Send broadcast to the widget to show the new altura
        val activity = activity
        if (activity != null) {
            // Explicit broadcast to RioAppWidget with action "ALTURA_CHANGED" and the level as the
            // int extra "ALTURA_EXTRA".
            val updateIntent = Intent(activity, RioAppWidget::class.java)
            updateIntent.action = "ALTURA_CHANGED"
            updateIntent.putExtra("ALTURA_EXTRA", altura)
            activity.sendBroadcast(updateIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        mAlturaRioView.onViewAppear()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    private inner class FetchAlturaTask : AsyncTask<String, Void, Void>() {
        /**
         * These keep their defaults when the fetch or parse fails; an empty fecha is the failure
         * signal onPostExecute checks.
         */
        internal var altura: Int = 0
        internal var temperatura: Double = 0.0
        internal var humedad: Double = 0.0
        internal var fecha = ""
        internal var rate: Double = 0.0
        internal var hora = ""
        internal var titulo_location = ""
        internal var descripcion = ""
        internal var mensaje = ""
        /**
         * The task's own copy of the name, taken from params and used as the AlturaManager key.
         */
        internal var sensorName = ""

        override fun onPreExecute() {
            // String resources are read here on the main thread, before doInBackground uses them.
            titulo_location = getString(R.string.sensor_location)
            descripcion = getString(R.string.descripcion)
            mAlturaRioView.mInfoView.text = "Actualizando..."
        }


        override fun doInBackground(vararg params: String): Void? {
            if (getActivity() == null)
                return null
            val act: TabStationActivity = getActivity() as TabStationActivity
            sensorName = params[0]
            if (!act.isInternetConnected())
                return null
            try {
                // Removes the spaces between words of the location title, e.g. "Rio Alto" becomes
                // "RioAlto", then strips characters matching [-!56]; the result becomes Secur's
                // saludo.
                var palabras = titulo_location
                var nombre = ""
                val partes = palabras.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                var tmparr = partes.toTypedArray()
                for (part in tmparr) {
                    nombre += part
                }
                palabras = nombre

                nombre = palabras.replace("[-!56]+".toRegex(), "")

                val s = Secur()
                s.saludo = nombre
                // The same random long is passed to genera_saludo and sent as the "tempe" query
                // parameter.
                val r = Random(System.currentTimeMillis())
                val random = r.nextLong()
                var url = "https://api.alturas.example/rio/nivela.php?s=" + sensorName
                url = url + "&metric=" + s.genera_saludo(descripcion, random)
                url = url + "&tempe=" + random

                val fetcher = AlturaFetchr()
                val jsonString = fetcher.getUrlString(url)
                // An empty response skips parsing and leaves fecha empty; an IOException is only
                // logged.
                if (jsonString != "")
                    parseJson(jsonString)
                Log.i("ALTURA", "Fetched contents of URL: $jsonString")
            } catch (ioe: IOException) {
                Log.e("ALTURA", "Failed to fetch URL: ", ioe)
            }
            return null
        }

        override fun onPostExecute(a: Void?) {

            actualizando = false
            // Runs even on failure, when the view keeps its reading and shows the connection
            // error instead. Nothing is cached or broadcast unless fecha is set.
            mAlturaRioView.setStationInfo(temperatura, humedad, fecha, mensaje, rate, altura)
            if (fecha == "")
                return

            mAltura = altura
            AlturaManager.alturas[sensorName] = AlturaData(altura, temperatura, humedad, fecha, rate, mensaje)
            saveAltura()
            if (sensorName == "GII1") {
                updateWidget(altura)
            }

        }

        /**
         * Expects "med" to hold arrays; from the first one, index 0 is the level, 1 temperature, 2
         * humidity, 3 date, 4 time and 6 rate. Any missing key or wrong type jumps to the catch,
         * keeping the fields already set, so a failure after fecha is set still lets onPostExecute
         * cache the reading.
         */
        private fun parseJson(string: String) {
            try {
                val jsonParsed = JSONObject(string)
                val alturas = jsonParsed.getJSONArray("med")
                val primeraAltura = alturas.getJSONArray(0)

                altura = primeraAltura.getInt(0)
                temperatura = primeraAltura.getDouble(1)
                humedad = primeraAltura.getDouble(2)
                fecha = primeraAltura.getString(3)
                hora = primeraAltura.getString(4)
                rate = primeraAltura.getDouble(6)

                var date = Date()
                val strOldDate = fecha + " " + hora
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                try {
                    // If the "yyyy-MM-dd HH:mm:ss" parse fails, date stays at the current time,
                    // and that is what gets formatted.
                    date = formatter.parse(strOldDate)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Displayed date is reformatted as "dd-MM-yyyy HH:mm".
                val targetFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
                fecha = targetFormat.format(date)
                // The message key is per sensor, e.g. "msg_GII1".
                mensaje = jsonParsed.getString("msg_" + sensorName)
            } catch (e: Exception) {

            }

        }
    }

    companion object {
        /**
         * Arguments set here are copied into param1 and param2 by onCreate.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                StationFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    /**
     * Hides the config button and shows the URL and app name so they appear in the snapshot, which
     * Ui.getImageUri writes to aFile; returns the level text. closeShareView undoes these
     * visibility changes.
     */
    override fun buildShareView(aFile: File): String {
        buttonConfig.visibility = View.INVISIBLE
        mAlturaRioView.mUrlView.visibility = View.VISIBLE
        mAlturaRioView.mAppNameView.visibility = View.VISIBLE
        val bm = loadBitmapFromView(mAlturaRioView.mMainView)
        Ui.getImageUri(activity, bm, aFile)
        return getAlturaText()
    }

    override fun closeShareView() {
        buttonConfig.visibility = View.VISIBLE
        mAlturaRioView.mUrlView.visibility = View.INVISIBLE
        mAlturaRioView.mAppNameView.visibility = View.INVISIBLE
    }

    fun getAlturaText(): String {
        // Appends the " cm" unit to the displayed level.
        return mAlturaRioView.mAlturaView.text.toString()+" cm"
    }

    fun getTemperaturaText(): String {
        return mAlturaRioView.mTemperaturaView.text.toString()
    }

    fun getHumedadText(): String {
        return mAlturaRioView.mHumedadView.text.toString()
    }
}
