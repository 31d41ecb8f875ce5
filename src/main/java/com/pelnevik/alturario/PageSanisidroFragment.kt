package com.pelnevik.alturario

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
