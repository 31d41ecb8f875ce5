/*
 * Dique station screen that applies the stored dock settings and turns sticky level-position
 * events into level-notification values. On start it copies the offset and side flags from
 * AlturaManager into the river view, registers with EventBus and starts the timer; on stop it
 * unregisters. A sticky event is handled once the river view has a height, then removed.
 */
package com.pelnevik.alturario

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelnevik.alturario.Event.ConvertLeveltoCMPostEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiqueStationFragment : StationFragment() {
    private var mCurrentHeight: Int = 0
    private var mDiferencia: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        mAlturaRioView.mConfigButton.setOnClickListener { onConfigButtonClick(it) }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Copied on every start so that an offset changed on another screen appears on return.
        mDiferencia = AlturaManager.diferenciacm
        EventBus.getDefault().register(this)
        mAlturaRioView.mBajaIzq = AlturaManager.bajaIzq
        mAlturaRioView.mMuelleIzq = AlturaManager.muelleIzq
        mAlturaRioView.setDiferencia(mDiferencia)
        mAlturaRioView.updateMuelle()
        startTimer()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ConvertLeveltoCMPostEvent){
        // The handler is built on the main thread because of ThreadMode.MAIN, so each post runs
        // later on that thread.
        val handler = Handler()
        handler.post {

            // tried again later until the river view is ready to convert positions
            if(mAlturaRioView.mRioView.getMainHeight()<10) {
                // Retries every 100 ms with no limit until the view is at least 10 px tall.
                handler.postDelayed({ onMessageEvent(event) }, 100)
                return@post
            }

            // Example: main height 540 gives f = 600, and levely 225 gives (600 - 225 - 75) / 600
            // * 400 = 200.
            val f = (mAlturaRioView.mRioView.getMainHeight()+60).toFloat()
            Secur.Log("LEVEL",
                " level="+((f-event.levely-75)/f*400)+
                        " low="+((f-event.lowlevely-75)/f*400))
            Ok(activity).postSetLevelNotification(
                AlturaRioApplication.uniqueUserId, event.token,
                ((f-event.levely-75)/f*400),
                ((f-event.lowlevely-75)/f*400), event.dif)
            // Without this, the sticky event would be delivered again at each registration in
            // onStart and sent again.
            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    fun onConfigButtonClick(view: View) {
        val activity = activity as TabStationActivity
        // With mFreedomInstalled it opens VioletActivity; otherwise it opens LevelActivity for a
        // result with request code 54, passing mAltura and the offset.
        if (activity.mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(activity))
        } else
            startActivityForResult(
                LevelActivity.getIntentCM(activity, mAltura, mDiferencia),
                54
            )
    }
}
