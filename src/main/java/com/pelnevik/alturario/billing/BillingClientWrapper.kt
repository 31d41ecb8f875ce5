package com.pelnevik.alturario.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The app's wrapper of Play Billing's BillingClient, one per app (Koin single).
 *
 * Connects on creation; once connected it asks for the details of the products PremiumActivity
 * sells and for the purchases the user owns, and acknowledges new ones. Purchases, product details
 * and purchase results are exposed as flows. Without Play Store the connection fails and the
 * purchase lists stay empty (nothing is premium).
 */
class BillingClientWrapper(app: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    // Declared before the client: the setup callback may come back during startConnection.
    private val _purchases_subs = MutableStateFlow<List<Purchase>>(emptyList())
    /** Owned (purchased) subscriptions. */
    val purchases_subs: StateFlow<List<Purchase>> = _purchases_subs.asStateFlow()

    private val _purchases_inapp = MutableStateFlow<List<Purchase>>(emptyList())
    /** Owned (purchased) in-app products. */
    val purchases_inapp: StateFlow<List<Purchase>> = _purchases_inapp.asStateFlow()

    private val _productWithProductDetails = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())
    /** Product details by product id. */
    val productWithProductDetails: StateFlow<Map<String, ProductDetails>> =
        _productWithProductDetails.asStateFlow()

    /**
     * Set only to true and never reset, so it means at least one acknowledgement has succeeded
     * since start.
     */
    private val _isNewPurchaseAcknowledged = MutableStateFlow(false)
    /** Becomes true once a purchase has been acknowledged. */
    val isNewPurchaseAcknowledged: StateFlow<Boolean> = _isNewPurchaseAcknowledged.asStateFlow()

    /**
     * With no replay, a result emitted while nobody collects is lost. With one extra slot and
     * DROP_OLDEST, tryEmit never fails, and a slow collector gets the newest result.
     */
    private val _purchaseResultFlow = MutableSharedFlow<BillingResult>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** The result of each purchase flow (and of a launch that failed). */
    val purchaseResultFlow: SharedFlow<BillingResult> = _purchaseResultFlow.asSharedFlow()

    /**
     * Pending one-time purchases have to be enabled before build().
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(app)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        // Nothing reconnects this client. After a failed setup or a disconnect, product details
        // and purchases keep their last values and isReady stays false.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // This is the only place product details are requested, so a failed setup leaves
        // productWithProductDetails empty.
        if (billingResult.responseCode == BillingResponseCode.OK) {
            queryProductDetails(ProductType.SUBS, SUBS_PRODUCTS)
            queryProductDetails(ProductType.INAPP, INAPP_PRODUCTS)
            queryPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected")
    }

    /** Asks Play for the owned subscriptions and in-app products; needs the connection. */
    fun queryPurchases() {
        // Before setup finishes, or after a disconnect, this returns without changing the lists.
        if (!billingClient.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
            return
        }
        queryOwned(ProductType.SUBS, _purchases_subs)
        queryOwned(ProductType.INAPP, _purchases_inapp)
    }

    private fun queryOwned(productType: String, target: MutableStateFlow<List<Purchase>>) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Pending purchases are left out, so they grant nothing until they turn PURCHASED.
                val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                // Replaces the whole list, so a purchase that is no longer owned drops out.
                target.value = owned
                acknowledgePurchases(owned)
            } else {
                Log.e(TAG, "queryPurchasesAsync $productType: ${billingResult.debugMessage}")
            }
        }
    }

    private fun queryProductDetails(productType: String, productIds: List<String>) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productIds.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(productType)
                    .build()
            })
            .build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // SUBS and INAPP details arrive separately and each answer merges into the map by
                // product id; an equal id replaces the earlier entry.
                _productWithProductDetails.update { it + productDetailsList.associateBy { d -> d.productId } }
            } else {
                Log.e(TAG, "queryProductDetailsAsync $productType: ${billingResult.debugMessage}")
            }
        }
    }

    /** Returns true when the purchase screen was opened. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Boolean {
        val billingResult = billingClient.launchBillingFlow(activity, params)
        if (billingResult.responseCode != BillingResponseCode.OK) {
            Log.e(TAG, "launchBillingFlow: ${billingResult.responseCode} ${billingResult.debugMessage}")
            // Emitted here so that collectors of purchaseResultFlow also see a launch that failed.
            _purchaseResultFlow.tryEmit(billingResult)
            return false
        }
        return true
    }

    /**
     * New or updated purchases from a purchase flow: the result goes to purchaseResultFlow; the
     * purchased ones join their list (in-app when a product is one of INAPP_PRODUCTS, subscription
     * otherwise) and are acknowledged if they aren't yet.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Emitted for every result, including cancelled and failed ones, before any list changes.
        _purchaseResultFlow.tryEmit(billingResult)
        if (billingResult.responseCode == BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            val bought = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            // A purchase counts as in-app when any of its products is in INAPP_PRODUCTS. A
            // purchase of "com.pelnevik.alturario.avellaneda" goes to purchases_inapp; one of
            // "com.pelnevik.alturario.tigre" goes to purchases_subs.
            val (inapp, subs) = bought.partition { p -> p.products.any { it in INAPP_PRODUCTS } }
            if (subs.isNotEmpty()) _purchases_subs.update { replaceByToken(it, subs) }
            if (inapp.isNotEmpty()) _purchases_inapp.update { replaceByToken(it, inapp) }
            acknowledgePurchases(bought)
        } else {
            Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /**
     * Keeps old purchases whose token is not among the new ones, then appends the new ones. Old
     * [A, B] and new [B2], where B2 has B's token, gives [A, B2].
     */
    private fun replaceByToken(old: List<Purchase>, new: List<Purchase>): List<Purchase> =
        old.filter { o -> new.none { it.purchaseToken == o.purchaseToken } } + new

    private fun acknowledgePurchases(purchases: List<Purchase>) {
        // Purchases that are already acknowledged are skipped.
        purchases.filter { !it.isAcknowledged }.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    _isNewPurchaseAcknowledged.value = true
                } else {
                    Log.e(TAG, "acknowledgePurchase: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
            }
        }
    }

    fun terminateBillingConnection() {
        Log.d(TAG, "Terminating billing connection")
        // After this the client stays not ready, so queryPurchases only logs.
        billingClient.endConnection()
    }

    /**
     * A product id that Play does not know is simply missing from productWithProductDetails.
     */
    companion object {
        private const val TAG = "BillingClientWrapper"

        /** What PremiumActivity sells; PremiumViewModel buys them through their subscription offers. */
        private val SUBS_PRODUCTS = listOf(
            "com.pelnevik.alturario.dique.mensual",
            "com.pelnevik.alturario.sanisidro.mensual",
            "com.pelnevik.alturario.tigre"
        )

        /** The products SubscriptionDataRepository reads from the in-app purchases only. */
        private val INAPP_PRODUCTS = listOf(
            "com.pelnevik.alturario.avellaneda",
            "com.pelnevik.alturario.anual.sanisidro"
        )
    }
}
