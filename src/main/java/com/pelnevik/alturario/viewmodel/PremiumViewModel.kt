/*
 * Exposes premium subscription data to a screen as LiveData: product details, the current
 * purchases, a loading flag and purchase results. The purchases and product details come from a
 * SubscriptionDataRepository built on the given billing client wrapper. Call setEstacionSKU before
 * buyPremium, because buyPremium reads premiumDetails with a non-null assertion. The loading flag
 * turns on when a purchase starts and turns off again unless the billing flow was launched.
 */
package com.pelnevik.alturario.viewmodel

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.pelnevik.alturario.billing.BillingClientWrapper
import com.pelnevik.alturario.billing.SubscriptionDataRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class PremiumViewModel (val billingClient: BillingClientWrapper)
    :
    ViewModel() {




    companion object{
        const val TAG ="Billing PREMIUMVM"

        const val MAX_CURRENT_PURCHASES_ALLOWED: Int = 5

    }

    /**
     * Built from the same wrapper the class holds, so the purchases and premiumProducts flows
     * reflect that client's state.
     */
    private var repo:SubscriptionDataRepository = SubscriptionDataRepository(billingClient)

    private val _premiumDetails = MutableLiveData<ProductDetails>()
    val premiumDetails : LiveData<ProductDetails> =_premiumDetails


    val purchases : LiveData<List<Purchase>?> = repo.purchases.asLiveData()
    private val _showLoading = MutableLiveData(false)
    val showLoading : LiveData<Boolean> = _showLoading



    fun setEstacionSKU(sku:String){
        viewModelScope.launch {
                // collectLatest keeps premiumDetails in step with every new emission of the
                // product map. A sku not in the map sets the value to null.
                repo.premiumProducts.collectLatest {
                    _premiumDetails.setValue(it[sku])
                    Log.d(TAG,"DETAILS ${it[sku]?.productId}:${it[sku]?.name}")

                }

        }
    }


    fun buyPremium(activity: Activity){
        Log.d("TABVM", "BUY ")
        // Passing null purchases makes buy always try to launch the flow.
        _showLoading.value = true
        buy(premiumDetails.value!!,
            null,
            activity,
            "simensual")
    }


    private fun buy(
        productDetails : ProductDetails
        ,purchases: List<Purchase>?
        ,activity: Activity,tag:String
    ) {

        // Only the first offer's token is used. A null offer list yields a null token, so no
        // billing flow is launched.
        val offerToken = productDetails.subscriptionOfferDetails?.first()?.offerToken
        if (purchases == null) {
            val billingParams = offerToken?.let {
                billingFlowParamsBuilder(
                    productDetails,it)
            }
            if (billingParams != null) {
                // Loading stays visible while the billing flow is running
                if (billingClient.launchBillingFlow(
                        activity,
                        billingParams.build()
                    )
                ) {
                    // Returning here skips the reset below, so loading stays on while the flow is
                    // running.
                    return
                }
            }
        } else if (purchases.isNotEmpty() && purchases.size > MAX_CURRENT_PURCHASES_ALLOWED) {
            Log.d(TAG, "User has more than 1 current purchase.")
        }
        // Reached when there is no token, no built params, a failed launch or a non-null purchases
        // list.
        _showLoading.value = false
    }


    private fun billingFlowParamsBuilder(
        productDetails: ProductDetails,
        offerToken: String
    ): BillingFlowParams.Builder {
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            )
        )
    }

    /**
     * Keeps the offers whose tags contain tag, in their original order. For example, an offer
     * tagged "simensual" matches when tag is "simensual".
     */
    private fun retrieveEligibleOffers(
        offerDetails: List<ProductDetails.SubscriptionOfferDetails>,
        tag: String
    ): List<ProductDetails.SubscriptionOfferDetails> {
        val eligibleOffers = emptyList<ProductDetails.SubscriptionOfferDetails>().toMutableList()
        offerDetails.forEach { offerDetail ->
            if (offerDetail.offerTags.contains(tag)) {
                eligibleOffers.add(offerDetail)
            }
        }
        return eligibleOffers
    }




    override fun onCleared() {

    }



    /**
     * Converts the wrapper's purchase result flow to LiveData that is collected while observed.
     */
    val purchaseResult:LiveData<BillingResult> = billingClient.purchaseResultFlow.asLiveData()
}
