package com.pelnevik.alturario.viewmodel

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * App UI data
 */
data class MainState(
    val hasDique: Boolean=false,
    val hasSanIsidro: Boolean=false,
    val hasAvellaneda: Boolean=false,
    val basicProductDetails: ProductDetails? = null,
    val premiumProductDetails: ProductDetails? = null,
    val purchases: List<Purchase>? = null
)
