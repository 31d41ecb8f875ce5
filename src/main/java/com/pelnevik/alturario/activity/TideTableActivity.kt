/*
 * Shows the tide table as a scrolling list plus a line chart of ten consecutive tides, starting at
 * the first visible row. The list comes from the application's allTides, which populateTide fills
 * from a bundled JSON file. On creation the activity scrolls to today's first tide and draws the
 * chart from there. A scroll listener then redraws the chart on every scroll callback. X-axis
 * labels hold the date and time separated by a newline, and CustomXAxisRenderer draws them on two
 * lines.
 */
package com.pelnevik.alturario.activity

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import com.pelnevik.alturario.AlturaRioApplication
import com.pelnevik.alturario.R
import com.pelnevik.alturario.adapter.TideListAdapter
import com.pelnevik.alturario.data.Tide
import com.pelnevik.alturario.data.TideRepository
import com.pelnevik.alturario.tide.Marea
import com.pelnevik.alturario.tide.MareaTide
import com.pelnevik.alturario.tide.ParserJson
import com.pelnevik.alturario.viewmodel.TideTableViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class TideTableActivity : AppCompatActivity() {
    lateinit var viewModel: TideTableViewModel
    lateinit var recyclerView: RecyclerView
    lateinit var lineChart: LineChart
    lateinit var linearLayoutManager : LinearLayoutManager

    private val firstVisibleItemPosition: Int
        get() = linearLayoutManager.findFirstVisibleItemPosition()

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, TideTableActivity::class.java)
        }

        // Parses the file synchronously on the caller's thread. The Marea-to-Tide conversion is
        // launched on the main dispatcher, so allTides is assigned only after this function
        // returns and the main thread runs the coroutine. Each Marea can expand to several Tide
        // objects, which are appended in order.
        fun populateTide(application: AlturaRioApplication) {
            val ctx : Context = application.applicationContext
            val listaMareaTides = ParserJson.parseFilename(ctx, "tablademarea.json")
            //Convierto cada Marea en un listado de Tide
            val listTide = mutableListOf<Tide>()
            val mainScope = MainScope()
            mainScope.launch {
                listaMareaTides.forEach { t : Marea ->
                    MareaTide.convert(t).forEach {
                        listTide.add(it)
                    }
                }
                // The whole list is published in one assignment, so a reader that runs earlier
                // sees the previous value rather than a partial list.
                application.allTides = listTide
                print("ok uinsertado!!\n")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tide_table)

        val app = (application as AlturaRioApplication)
        val repo : TideRepository = app.tideRepository
        viewModel = TideTableViewModel(repo)

        recyclerView = findViewById(R.id.recyclerview)
        lineChart = findViewById(R.id.chart)
        linearLayoutManager = LinearLayoutManager(this )
        recyclerView.layoutManager = linearLayoutManager

        val adapter = TideListAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // While allTides is still null, the adapter stays empty and no chart is drawn. The scroll
        // listener is attached either way.
        val lista = app.allTides
        if (lista != null) {
            adapter.setList(lista)
            val pos = findTodayPosition(lista)
            recyclerView.scrollToPosition(pos)
            showChart(lista, pos)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            // Uses the adapter's current list and the first visible row as the chart window, so
            // the chart follows the top of the list.
            override fun onScrolled(recycler : RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recycler, dx, dy)
                val llm = recycler.layoutManager as LinearLayoutManager
                val pos = llm.findFirstVisibleItemPosition()
                showChart((recycler.adapter as TideListAdapter).tides, pos)
            }

        }
        );

        val btn = findViewById<Button>(R.id.buttonBack)
        btn.setOnClickListener {
            this.finish()
        }
    }

    /**
     * Compares dates formatted as day-month-two-digit-year, so the time of day is ignored. For
     * example, a tide at 05-03-24 18:40 matches any moment on 05-03-24. Returns the index of the
     * first match, -1 when no tide falls on today, and 0 if formatting throws.
     */
    private fun findTodayPosition(tides: List<Tide>) : Int {
        //Encontrar la fecha de hoy y desplazarme automaticamente
        val today = Date()
        val sdf = SimpleDateFormat("dd-MM-yy")
        try {
            for ((i,tide) in tides.withIndex()) {
                // Tides without a fecha are skipped instead of formatted.
                if (tide.fecha != null && sdf.format(today) == sdf.format(tide.fecha!!)) {
                    return i
                }
            }
        } catch (ex : Exception) {
            return 0
        }
        return -1
    }


    /**
     * Relies on every label containing a newline, which the formatter set in showChart supplies.
     * The first part is drawn at y and the second one text size lower.
     */
    class CustomXAxisRenderer(viewPortHandler: ViewPortHandler, xAxis: XAxis, trans: Transformer) :
        XAxisRenderer(viewPortHandler, xAxis, trans) {
            // Dibuja la etiqueta en dos renglones separados por "\n"
            override fun drawLabel(
                c: Canvas?,
                formattedLabel: String,
                x: Float,
                y: Float,
                anchor: MPPointF?,
                angleDegrees: Float
            ) {
                val line = formattedLabel.split("\n".toRegex()).toTypedArray()
                Utils.drawXAxisValue(c, line[0], x, y, mAxisLabelPaint, anchor, angleDegrees)
                Utils.drawXAxisValue(
                    c, line[1], x,
                    y + mAxisLabelPaint.textSize, mAxisLabelPaint, anchor, angleDegrees
                )
            }
        }

    private fun getColorX(aColor : Int) : Int {
        return ResourcesCompat.getColor(resources, aColor, null)
    }

    /**
     * Draws exactly ten tides starting at pos. If fewer than ten remain, the chart keeps its
     * previous content: with 25 tides and pos 16, 16 + 10 = 26 > 25, so it returns early.
     */
    private fun showChart(tides: List<Tide>, pos: Int) {
        // -1 from findTodayPosition means today was not found, so nothing is drawn.
        if (pos < 0) return
        if (pos + 10 > tides.size) return
        val listDrawed = tides.subList(pos, pos + 10)
        //Rellenar con algun color
        val values = ArrayList<Entry>()
        // X is the 0–9 index inside the window and Y is the tide's pico, so the formatter can map
        // an x value back to its Tide.
        listDrawed.forEachIndexed { i, tide ->
            values.add(Entry(i.toFloat(), tide.pico.toFloat()))
        }

        val leftAxis = lineChart.getAxisLeft()
        // A fixed 0–150 range keeps the vertical scale steady while the window moves with
        // scrolling.
        leftAxis.axisMaximum = 150f
        leftAxis.axisMinimum = 0f

        val rightAxis = lineChart.getAxisRight()
        rightAxis.isEnabled = true
        rightAxis.setDrawLabels(false)

        val set1 = LineDataSet(values, "")
        set1.setDrawIcons(false)
        set1.setColor(Color.BLUE);
        set1.valueTextColor = getColorX(R.color.celeste2)


        set1.mode = LineDataSet.Mode.CUBIC_BEZIER
        //Pinta DEBAJO
        set1.fillColor = getColorX(R.color.marronclaro)
        //Esto es XQ la curva no hace "diente" y es mas suave.
        set1.cubicIntensity = 0.1f

        // This overrides the CUBIC_BEZIER mode set above, so horizontal bezier is the mode that is
        // actually used.
        set1.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        set1.setDrawFilled(true)

        val xAxis = lineChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        // Forcing ten labels over x from 0 to 9 puts one label at each integer, one per tide.
        xAxis.setLabelCount(10, true)

        xAxis.textSize = 12f
        xAxis.setValueFormatter(object : ValueFormatter() {
            private val mFormat = SimpleDateFormat("dd/MM\nHH:mm")
            override fun getFormattedValue(value: Float): String {
                // Converts the x value to an index into this call's listDrawed, and the formatter
                // keeps that sublist. The returned text contains the newline that
                // CustomXAxisRenderer splits on.
                val tide = listDrawed[value.toInt()]
                return mFormat.format(tide.fecha)
            }
        })
        val dataC = LineData(set1)
        set1.fillColor = getColorX(R.color.marronclaro)
        lineChart.setBackgroundColor(getColorX(R.color.celeste))
        lineChart.data = dataC
        // A new renderer is created on every redraw. It uses the left-axis transformer to place
        // labels.
        lineChart.setXAxisRenderer(CustomXAxisRenderer(lineChart.viewPortHandler, lineChart.xAxis, lineChart.getTransformer(YAxis.AxisDependency.LEFT)))
        //Esconde el nombre del Chart que viene por defecto
        val legend = lineChart.legend
        legend.isEnabled = false
        //Es para que no se solape con el valor mas lejano
        lineChart.extraBottomOffset = 16f
        lineChart.isVerticalScrollBarEnabled = true
        val description = lineChart.description
        description.text = ""
        lineChart.description = description
        lineChart.invalidate()
    }
}
