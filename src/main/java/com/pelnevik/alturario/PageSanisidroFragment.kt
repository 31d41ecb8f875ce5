package com.pelnevik.alturario

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PageSanisidroFragment : PageFragment() {
    /**
     * Overrides the PageFragment defaults in init, before onCreateView uses layoutId.
     */
    init {
        layoutId = R.layout.fragment_page_sanisidro
        stationName = "AVE1"
        estacion = Estacion.SanIsidro
    }
}
