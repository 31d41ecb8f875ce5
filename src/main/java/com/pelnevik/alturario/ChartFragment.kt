/*
 * Shows three line charts for one station: river height, temperature and humidity, with a purchase
 * overlay shown until the premium state covers that station. The station code comes from a layout
 * attribute in onInflate or from the fragment arguments in onCreate. onCreateView wires the views,
 * picks the Estacion and observes the shared view model; each premium emission either fetches
 * fresh JSON or shows the overlay. onViewCreated first draws the built-in sample JSON, and a later
 * network response replaces jsonResult and redraws on the UI thread. loadCharts reverses the
 * readings into alturas, and makeChart styles each chart, with its x-axis formatter reading
 * timestamps back out of alturas.
 */
package com.pelnevik.alturario

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.gson.Gson
import com.pelnevik.alturario.chart.Altura
import com.pelnevik.alturario.chart.Data
import com.pelnevik.alturario.chart.RioMarkerView
import com.pelnevik.alturario.util.Ui
import com.pelnevik.alturario.viewmodel.TabStationViewModel

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.koin.androidx.viewmodel.ext.android.getActivityViewModel

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_STATION = "station"

class ChartFragment () : Fragment(), ShareableView {

    /**
     * Station code sent in the request query. Only "AVE1" is treated specially; any other code
     * keeps the Dique label and Estacion.
     */
    private var paramStation: String = "GII1" // Dique
    lateinit var frame : FrameLayout

    lateinit var chart: LineChart
    lateinit var chartTemp: LineChart
    lateinit var chartHum: LineChart
    lateinit var preBuyView: PreBuyView
    lateinit var sharedViewModel: TabStationViewModel

    /**
     * Shared by loadCharts and the x-axis label formatter. Each index equals the x value of the
     * matching chart entry. It starts as one null slot, which plots as 0 if drawn before
     * prepareData runs.
     */
    internal var alturas: Array<Altura?> = arrayOfNulls(1)
    /**
     * Sample response in the same shape parseJson expects. onViewCreated draws it at once, so the
     * charts have content before any network answer; onResponse overwrites it after a successful
     * response.
     */
    internal var jsonResult: String? = "\n" +
            "{ \"alturas\" : [{ \"i\":\"0\", \"a\":\"186\", \"f\": \"2017-11-18 22:46:07\" ,\"x\":\"1511055967\", \"t\":\"17\", \"h\": \"52\"},{ \"i\":\"30\", \"a\":\"189\", \"f\": \"2017-11-18 21:54:08\" ,\"x\":\"1511052848\", \"t\":\"17\", \"h\": \"54\"},{ \"i\":\"60\", \"a\":\"187\", \"f\": \"2017-11-18 20:52:04\" ,\"x\":\"1511049124\", \"t\":\"17\", \"h\": \"35\"},{ \"i\":\"90\", \"a\":\"185\", \"f\": \"2017-11-18 19:56:50\" ,\"x\":\"1511045810\", \"t\":\"20\", \"h\": \"16\"},{ \"i\":\"120\", \"a\":\"181\", \"f\": \"2017-11-18 19:03:12\" ,\"x\":\"1511042592\", \"t\":\"21\", \"h\": \"1\"},{ \"i\":\"150\", \"a\":\"174\", \"f\": \"2017-11-18 18:07:53\" ,\"x\":\"1511039273\", \"t\":\"22\", \"h\": \"1\"},{ \"i\":\"180\", \"a\":\"164\", \"f\": \"2017-11-18 17:10:52\" ,\"x\":\"1511035852\", \"t\":\"21\", \"h\": \"1\"},{ \"i\":\"210\", \"a\":\"144\", \"f\": \"2017-11-18 16:10:25\" ,\"x\":\"1511032225\", \"t\":\"20\", \"h\": \"1\"},{ \"i\":\"240\", \"a\":\"130\", \"f\": \"2017-11-18 15:20:06\" ,\"x\":\"1511029206\", \"t\":\"21\", \"h\": \"1\"},{ \"i\":\"270\", \"a\":\"139\", \"f\": \"2017-11-18 14:26:28\" ,\"x\":\"1511025988\", \"t\":\"21\", \"h\": \"1\"},{ \"i\":\"300\", \"a\":\"147\", \"f\": \"2017-11-18 13:27:36\" ,\"x\":\"1511022456\", \"t\":\"20\", \"h\": \"1\"},{ \"i\":\"330\", \"a\":\"159\", \"f\": \"2017-11-18 12:27:05\" ,\"x\":\"1511018825\", \"t\":\"19\", \"h\": \"1\"},{ \"i\":\"360\", \"a\":\"163\", \"f\": \"2017-11-18 11:24:51\" ,\"x\":\"1511015091\", \"t\":\"19\", \"h\": \"2\"},{ \"i\":\"390\", \"a\":\"160\", \"f\": \"2017-11-18 10:31:13\" ,\"x\":\"1511011873\", \"t\":\"17\", \"h\": \"9\"},{ \"i\":\"420\", \"a\":\"153\", \"f\": \"2017-11-18 09:37:34\" ,\"x\":\"1511008654\", \"t\":\"17\", \"h\": \"17\"},{ \"i\":\"450\", \"a\":\"139\", \"f\": \"2017-11-18 08:42:10\" ,\"x\":\"1511005330\", \"t\":\"16\", \"h\": \"38\"},{ \"i\":\"480\", \"a\":\"121\", \"f\": \"2017-11-18 07:48:27\" ,\"x\":\"1511002107\", \"t\":\"14\", \"h\": \"46\"},{ \"i\":\"510\", \"a\":\"105\", \"f\": \"2017-11-18 06:53:03\" ,\"x\":\"1510998783\", \"t\":\"12\", \"h\": \"68\"},{ \"i\":\"540\", \"a\":\"83\", \"f\": \"2017-11-18 06:02:39\" ,\"x\":\"1510995759\", \"t\":\"12\", \"h\": \"73\"},{ \"i\":\"570\", \"a\":\"54\", \"f\": \"2017-11-18 05:07:12\" ,\"x\":\"1510992432\", \"t\":\"12\", \"h\": \"67\"},{ \"i\":\"600\", \"a\":\"40\", \"f\": \"2017-11-18 04:10:01\" ,\"x\":\"1510989001\", \"t\":\"12\", \"h\": \"59\"},{ \"i\":\"630\", \"a\":\"40\", \"f\": \"2017-11-18 03:16:19\" ,\"x\":\"1510985779\", \"t\":\"13\", \"h\": \"50\"},{ \"i\":\"660\", \"a\":\"43\", \"f\": \"2017-11-18 02:20:51\" ,\"x\":\"1510982451\", \"t\":\"13\", \"h\": \"40\"},{ \"i\":\"690\", \"a\":\"45\", \"f\": \"2017-11-18 01:18:40\" ,\"x\":\"1510978720\", \"t\":\"14\", \"h\": \"29\"}]}\n"

    lateinit var ubicationTextView : TextView
    lateinit var urlTextView : TextView
    lateinit var chartLayout : View
    /**
     * Stays 0 until onViewCreated reads the color resource. makeChart applies it to every data set
     * line.
     */
    var mColorChartLine: Int = 0
    /**
     * Drives the PreBuyView, the premium check and the purchase intent. onCreateView switches it
     * to SanIsidro only for "AVE1".
     */
    var estacion: Estacion = Estacion.Dique

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // If there is no argument bundle, the value set earlier (for example by onInflate) is
            // kept. A bundle without "station" resets it to "GII1".
            paramStation = it.getString("station") ?: "GII1"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_chart, container, false)

        frame = view.findViewById(R.id.frameChartLayout)
        chart = view.findViewById(R.id.chartLayoutAltura)
        chartTemp = view.findViewById(R.id.chartLayoutTemperatura)
        chartHum = view.findViewById(R.id.chartLayoutHumedad)

        with(chart) {
            setNoDataText("Cargando datos de altura...")
        }
        with(chartTemp) {
            setNoDataText("Cargando datos de temperatura...")
        }
        with(chartHum) {
            setNoDataText("Cargando datos de humedad...")
        }

        chartLayout =  view.findViewById(R.id.chart_layout)
        urlTextView =  view.findViewById(R.id.urlTextView)
        ubicationTextView = view.findViewById(R.id.ubicacionTextView)
        ubicationTextView.text = if (paramStation == "AVE1") "Puerto de San Isidro" else "Rio Lujan y Canal Arias"

        // This must run before PreBuyView and the observer below are created, since both read
        // estacion.
        if (paramStation == "AVE1") estacion = Estacion.SanIsidro

        // Any exception from setting the backgrounds is caught and ignored, so view creation
        // continues without those colors.
        try {
            chart.setBackgroundResource(R.color.chart1)
            chartTemp.setBackgroundResource(R.color.chart2)
            chartHum.setBackgroundResource(R.color.chart3)
        } catch (e: Exception) {
        }

        // The overlay is stacked on top of the chart frame and stays visible until a premium
        // emission hides it.
        preBuyView = PreBuyView(estacion, requireActivity())
        frame.addView(preBuyView)

        preBuyView.listener = View.OnClickListener {
            // Starts the intent that PremiumActivity.getIntent builds for this estacion, with
            // request code 44.
            startActivityForResult(PremiumActivity.getIntent(requireActivity(), estacion), 44)
        }

        sharedViewModel = getActivityViewModel()
        // The observer is bound to viewLifecycleOwner, so it stops with the view. Every emission
        // that includes estacion starts a new fetch, so repeated emissions fetch again.
        sharedViewModel.isPremiumLiveData.observe(viewLifecycleOwner, Observer {
            if (it.includes(estacion)) {
                getJsonChart()
                preBuyView.visibility = View.GONE
            } else {
                preBuyView.visibility = View.VISIBLE
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The line color is read before the first draw below.
        mColorChartLine = ResourcesCompat.getColor(resources, R.color.chartline, null)
        jsonResult?.let {
            loadCharts(it)
        }
    }

    /**
     * Called when the fragment is declared in a layout XML, before onCreate, so arguments read in
     * onCreate can still override this value.
     */
    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        val a = context.obtainStyledAttributes(attrs,
                R.styleable.ChartFragment)
        // Reads the ChartFragment styleable's station attribute (index 0). A missing attribute falls
        // back to the same default station as onCreate.
        paramStation = a.getString(R.styleable.ChartFragment_station) ?: "GII1"
        a.recycle()
    }

    /**
     * Requests this station's readings asynchronously. The callback runs on an OkHttp worker
     * thread, so drawing is posted to the UI thread.
     */
    private fun getJsonChart() {
        val url: String = "https://www.rio-data.example/rio/chartaj.php?s=" + paramStation
        val request = Request.Builder()
                .url(url)
                .build()

        // A new client is built on every call to getJsonChart.
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // Only a successful answer replaces jsonResult. The exception thrown for a failed
                // status is raised on OkHttp's callback thread, not on the UI thread.
                val jsonRes = response.body!!.string()

                if (!response.isSuccessful) {
                    throw IOException("Unexpected code " + response)
                }
                jsonResult = jsonRes

                // When the fragment is detached, activity is null: jsonResult is still updated,
                // but nothing is drawn.
                activity?.runOnUiThread(Runnable {
                    Log.d("POST", jsonRes)
                    loadCharts(jsonRes)
                })
            }
        })
    }

    /**
     * Parses the JSON into alturas and draws each chart from the same indices: height from a,
     * temperature from t, humidity from h.
     */
    fun loadCharts(json: String) {
        // Guards calls that arrive from the network callback after the fragment has lost its
        // context.
        if (context == null) return

        // Parsear json y generar grafico
        prepareData(json)

        // Generar pares con los datos
        val alturaVals = ArrayList<Entry>()
        for (i in alturas.indices) {
            // The x value is the position in alturas, not a time; the axis formatter maps it back
            // to a timestamp. A null reading or a null field plots as 0.
            alturaVals.add(Entry(i.toFloat(), alturas[i]?.a?.toFloat() ?: 0f))
        }
        // Dibujar grafico con rio marker
        makeChart(chart, alturaVals, "Altura en cm")

        val tempVals = ArrayList<Entry>()
        for (i in alturas.indices) {
            tempVals.add(Entry(i.toFloat(), alturas[i]?.t?.toFloat() ?: 0f))
        }
        // Dibujar grafico con rio marker
        makeChart(chartTemp, tempVals, "Temperatura")


        val humVals = ArrayList<Entry>()
        for (i in alturas.indices) {
            humVals.add(Entry(i.toFloat(), alturas[i]?.h?.toFloat() ?: 0f))
        }
        // Dibujar grafico con rio marker
        makeChart(chartHum, humVals, "Humedad")
    }

    internal fun parseJson(jsontxt: String): Array<Altura> {
        // Gson maps the whole text onto Data and returns only its alturas array. Malformed JSON
        // makes Gson throw, and nothing here catches it.
        return Gson().fromJson(jsontxt, Data::class.java).alturas
    }


    internal fun prepareData(jsontxt: String) {
        val readings = parseJson(jsontxt)
        // The array is replaced with one sized exactly to the new readings, so stale entries from
        // an earlier response never remain.
        alturas = arrayOfNulls<Altura>(readings.size)
        for (i in readings.indices) {
            // Gson's list has the newest reading first, as the sample in jsonResult shows with "i"
            // 0 being the latest time. Copying it back to front puts the oldest reading at chart
            // index 0 and the newest at the last index, so time increases left to right. For 24
            // readings, alturas[0] = readings[23] and alturas[23] = readings[0].
            alturas[i] = readings[readings.size-i-1]
        }
    }

    /**
     * Applies the same styling, axes, marker and viewport to any of the three charts, then swaps
     * in a single data set built from entries.
     */
    internal fun makeChart(chart: LineChart, entries: List<Entry>, label: String) {
        if (context == null) return
        with(chart) {
            setPadding(0, 4, 0, 4)
            // fitScreen resets any earlier zoom, so the zoom at the end of makeChart starts from
            // scale 1 on every redraw.
            fitScreen()
        }
        val set1 = LineDataSet(entries, label)
        with(set1) {
            color = mColorChartLine
            valueTextColor = Color.BLACK
            valueTextSize = 15f
            mode = LineDataSet.Mode.CUBIC_BEZIER
            cubicIntensity = 0.2f
            setDrawCircles(false)
            fillColor = ResourcesCompat.getColor(resources, R.color.chartplain, null)
            setDrawFilled(true)
            // 255 makes the fill fully opaque.
            fillAlpha = 255
            lineWidth = 4f
            isHighlightEnabled = false
            setDrawHorizontalHighlightIndicator(false)
            setDrawVerticalHighlightIndicator(false)
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return value.toInt().toString()
                }
            }
        }

        // create a data object with the datasets
        val data = LineData(set1)
        with(chart) {
            val yva = getAxisLeft()
            yva.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            yva.setDrawGridLines(true)
            yva.setGranularityEnabled(true)
            // If the lowest value is positive, the axis starts at 0; otherwise it starts 10 below
            // that value. For example, a minimum of 40 gives 0, 0 gives -10, and -5 gives -15.
            // With no entries, the minimum is left unset.
            entries.minByOrNull { it.y }?.let { yva.setAxisMinimum(if (it.y > 0) 0f else it.y - 10) }
            yva.setAxisLineWidth(2f)
            yva.setAxisLineColor(Color.argb(255, 88, 176, 241))
            yva.setEnabled(true)
            yva.setTextSize(12f)
            yva.setTextColor(Color.WHITE)

            // Clearing first keeps exactly one zero line when the chart is redrawn.
            yva.removeAllLimitLines()
            yva.addLimitLine(LimitLine(0f, "0"))
        }

        with(chart) {
            getAxisRight().setEnabled(false)
        }

        with(chart.xAxis) {
            position = XAxis.XAxisPosition.BOTTOM
            textSize = 12f
            setDrawAxisLine(true)
            axisLineWidth = 2f
            axisLineColor = ResourcesCompat.getColor(resources, R.color.marronclaro, null)
            setDrawGridLines(true)
            textColor = Color.WHITE
            setCenterAxisLabels(true)
            valueFormatter = object : ValueFormatter() {

                private val mFormat = SimpleDateFormat("dd/MM HH:mm")
                private val mFormat2 = SimpleDateFormat("HH:mm")

                override fun getFormattedValue(value: Float): String {
                    val pos = value.toInt()

                    // Labels outside the data range read "0". A reading without a timestamp gets
                    // an empty label.
                    if (pos < 0 || pos >= alturas.size) return "0"
                    if (alturas[pos]?.x == null) return ""

                    // x holds seconds; multiplying by 1000 gives the milliseconds that Date
                    // expects.
                    val d = Date(alturas[pos]!!.x * 1000)
                    // With 24 readings, positions 0, 22 and 23 show day and time, and the rest
                    // show only the time.
                    return if (pos == 0 || pos >= alturas.size - 2) {
                        mFormat.format(d)
                    } else {
                        mFormat2.format(d)
                    }
                }
            }
        }

        chart.getLegend().setTextColor(Color.WHITE)

        val dt_format = SimpleDateFormat("dd/MM/yyyy HH:mm")

        // This uses the last element, which is the newest reading after prepareData reverses the
        // list. An empty "alturas" array leaves the description as it was.
        alturas.lastOrNull()?.let { chart.getDescription().setText(dt_format.format(Date(it.x*1000))) }
            // The text size is set whether or not the description text was updated.
            with(chart.getDescription()) {
            setTextSize(14f)

        }

        val mv = RioMarkerView(activity as Context, R.layout.rio_marker_view)
        with(chart.getLegend()) {
            setTextSize(16f)
            setFormSize(10f)
            setForm(Legend.LegendForm.CIRCLE)
        }

        // set the marker to the chart
        chart.setMarker(mv)
        // A marker is attached but not drawn, and highlighting is disabled on the data set.
        chart.setDrawMarkers(false)

        chart.setGridBackgroundColor(ResourcesCompat.getColor(resources, R.color.clarito, null))

        chart.setData(data)
        chart.setNoDataText("Cargando datos...")
        // Zooms twice as wide along x from the origin, then scrolls so the left edge sits at entry
        // 12. With 24 readings, this shows roughly the newest half.
        chart.zoom(2f, 1f, 0f, 0f)
        chart.moveViewToX(12f)
        chart.invalidate()
        chart.resetViewPortOffsets()
    }

    override fun buildShareView(aFile: File) : String {
        // The labels are made visible before the capture so they appear in the bitmap;
        // closeShareView hides them again.
        ubicationTextView.visibility = View.VISIBLE
        urlTextView.visibility = View.VISIBLE
        val b : Bitmap  = loadBitmapFromView(chartLayout)
        // Passes the captured bitmap and aFile to Ui.getImageUri; its return value is not used
        // here.
        Ui.getImageUri(activity as Context, b, aFile)
        return "Graficos de Altura, Temperatura y Humedad"
    }

    override fun closeShareView() {
        // INVISIBLE keeps the labels' layout space, so hiding them does not shift the charts.
        ubicationTextView.visibility = View.INVISIBLE
        urlTextView.visibility = View.INVISIBLE
    }

}
