package com.pelnevik.alturario

class PageDiqueFragment : PageFragment() {
    /**
     * Set in init so PageFragment.onCreateView inflates this layout; estacion keeps its Dique
     * default.
     */
    init {
        layoutId = R.layout.fragment_page_dique
        stationName = "GII1"

    }
}
