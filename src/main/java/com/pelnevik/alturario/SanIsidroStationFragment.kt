/*
 * San Isidro station screen that sets its station and sensor, adapts the base view to this port
 * and shows wind data. Wind comes from the application's cached response at each start and from
 * WindResponseEvent posts. Each event is moved to the UI thread before the view is updated.
 */
package com.pelnevik.alturario

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pelnevik.alturario.Event.WindResponseEvent
import com.pelnevik.alturario.model.WindResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SanIsidroStationFragment : StationFragment() {
    lateinit var frame: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Assigned before calling the base so they are already set while it builds the view.
        estacion = Estacion.SanIsidro
        sensorName = "AVE1"

        val view = super.onCreateView(inflater, container, savedInstanceState)
        mAlturaRioView.mMuelleView?.setImageResource(R.drawable.sanisidro)
        mAlturaRioView.mUbicacionView.text = "Puerto de San Isidro"
        // This station has no configuration screen, so the button is hidden.
        mAlturaRioView.mConfigButton.visibility = View.GONE
        mAlturaRioView.imageViewAvellaneda.visibility = View.VISIBLE
        mAlturaRioView.imageViewJuncos.visibility= View.VISIBLE
        // Paired with unregister in onDestroyView, not onStop, so wind updates keep arriving while
        // stopped.
        EventBus.getDefault().register(this)
        return view
    }

    override fun onStart() {
        super.onStart()
        startTimer()
        val app = activity?.application as AlturaRioApplication
        // If no response is cached yet, wind stays unchanged until an event arrives.
        app.windResponse?.let { updateWindInfo(it) }
    }

    fun updateWindInfo(wr : WindResponse) {
        // An answer that was not read to its direction shows no wind text.
        val name = wr.ave.dir?.let { WindInfoView.WindName(it) }
        mAlturaRioView.setInfoWind(true, name, wr.ave.avg)
    }

    /**
     * The default thread mode delivers on the poster's thread, so the update is moved to the UI
     * thread.
     */
    @Subscribe
    fun onMessageEvent(ev :WindResponseEvent) {
        // When the fragment has no activity, the event is dropped.
        activity?.runOnUiThread({
            updateWindInfo(ev.windResponse)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

}
