/*
 * Base page that inflates the layout a subclass picks through layoutId and sends previous and next
 * button clicks to a NavButtonCallback. It also reports which of its two child fragments is mostly
 * scrolled into view. Subclasses set layoutId, stationName and estacion in init, so the values are
 * in place before onCreateView runs.
 */
package com.pelnevik.alturario

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import androidx.fragment.app.Fragment

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

open class PageFragment : Fragment() {
    /**
     * While null, button clicks do nothing.
     */
    var listener: NavButtonCallback? = null

    /**
     * These stay null if the layout has no such id, and then no click listener is attached.
     */
    var buttonNext: Button?=null
    var buttonPrev: Button?=null

    var estacion : Estacion = Estacion.Dique
    lateinit var pageScrollView : ScrollView
    var layoutId = R.layout.fragment_page
    var stationName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)
        pageScrollView = view.findViewById<ScrollView>(R.id.scrollviewpage)
        buttonNext = view.findViewById<Button>(R.id.buttonNext)
        buttonPrev = view.findViewById<Button>(R.id.buttonPrev)
        this.buttonPrev?.setOnClickListener({
            listener?.onPrevPage()
        })
        this.buttonNext?.setOnClickListener({
            listener?.onNextPage()
        })
        return view
    }

    fun getVisibleFragment(): Fragment? {
        // Null before onCreateView has run.
        if (!this::pageScrollView.isInitialized)
            return null

        val scrollY = pageScrollView.scrollY
        val fragment = childFragmentManager.findFragmentById(R.id.fragment)
        val fragmentHeight= fragment?.view?.height
        // Example: the first child is 1000 px tall and scrollY is 850, which is above 800, so
        // fragment2 is returned. If the first child has no view, the first child is returned.
        if (fragmentHeight!=null && scrollY > fragmentHeight*0.8) {
            return childFragmentManager.findFragmentById(R.id.fragment2)
        } else {
            return fragment
        }
    }



    interface NavButtonCallback {
        fun onPrevPage()
        fun onNextPage()
    }

}
