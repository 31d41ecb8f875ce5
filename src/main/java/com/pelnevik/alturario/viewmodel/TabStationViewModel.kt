/*
 * Turns the billing repository's three ownership flows into one Estacion LiveData for the UI, and
 * keeps the purchase list current. The init block starts three coroutines in viewModelScope. The
 * first collects the combined flow and writes the chosen station into the LiveData. The second
 * keeps the product details flow active. The third re-queries purchases every hour. onCleared
 * closes the billing connection.
 */
package com.pelnevik.alturario.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnevik.alturario.Estacion
import com.pelnevik.alturario.billing.BillingClientWrapper
import com.pelnevik.alturario.billing.SubscriptionDataRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class TabStationViewModel(val billingClient: BillingClientWrapper) : ViewModel() {

    private var repo = SubscriptionDataRepository(billingClient)
    /**
     * Holds Estacion.Null until an emission picks a station.
     */
    internal val _isPremiumLiveData = MutableLiveData(Estacion.Null)
    val isPremiumLiveData: LiveData<Estacion> = _isPremiumLiveData

    /**
     * combine waits until each of the three flows has emitted once, then emits again whenever any
     * of them changes.
     */
    val isPremiumFlow: Flow<MainState> = combine(repo.hasDique, repo.hasSanIsidro, repo.hasAvellaneda)
    {
        hasDique, hasSanIsidro, hasAvellaneda ->
        MainState(hasDique, hasSanIsidro, hasAvellaneda)
    }

    fun refreshPurchases() {
        billingClient.queryPurchases()
    }


    override fun onCleared() {
        billingClient.terminateBillingConnection()
        Log.d(TAG, "Billing connection terminate")
    }

    init {
        viewModelScope.launch {
            // Branches are checked in order and only the first true one applies; when none is
            // true, the LiveData keeps its previous value.
            isPremiumFlow.collectLatest { state ->
                when {
                    (state.hasAvellaneda) -> {
                        _isPremiumLiveData.value = Estacion.SanIsidro
                    }
                    (state.hasDique) -> {
                        _isPremiumLiveData.value = Estacion.Dique
                    }
                    (state.hasSanIsidro) -> {
                        _isPremiumLiveData.value = Estacion.SanIsidro
                    }
                }
            }
        }
        viewModelScope.launch {
            // Keeps the product details flow collected; values are not used here
            repo.premiumProductDetails.collect { }
        }
        viewModelScope.launch {
            // This loop stops when viewModelScope is cancelled on clearing, because delay is
            // cancellable.
            while (true) {
                delay(1000 * 60 * 60) // 1000 ms * 60 * 60 = 1 hora
                refreshPurchases()
            }
        }
    }


    companion object {
        const val TAG = "TABVM"
    }
}
