/*
 * Turns the billing wrapper's purchase and product-detail flows into Boolean ownership flows and a
 * single product-details flow for the UI. Each flow here is cold. Collecting it starts collecting
 * the wrapper's flows, and every purchase list that arrives is scanned again for matching product
 * IDs.
 */
package com.pelnevik.alturario.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

/** Repository for all subscription/ownership related information surfaced to the UI.
 *
 * Provides convenient access to:
 * - derived product ownership flows
 * - product details for paywalls
 * - purchases and new purchase ack state
 *
 * Built on top of [BillingClientWrapper] which encapsulates the Google Play Billing API.
 */
class SubscriptionDataRepository(
	billingClientWrapper: BillingClientWrapper
) {
	/** Flow emitting whether the first purchase of a dique product is auto-renewing (false if none). */
	val hasDique: Flow<Boolean> = flow {
		// merge interleaves both purchase lists, and each list is judged alone, so the most recent
		// emission from either source sets the value.
		merge(billingClientWrapper.purchases_subs, billingClientWrapper.purchases_inapp).collect {
			// The result is the auto-renew flag of the first match only, so a non-renewing dique
			// purchase listed first gives false even if a later one renews.
			val dique = it.find { p -> p.products.contains("com.pelnevik.alturario.dique") || p.products.contains("com.pelnevik.alturario.dique.mensual") }
			if (dique != null) {
				emit(dique.isAutoRenewing)
			} else {
				emit(false)
			}
		}
	}

	val hasSanIsidro: Flow<Boolean> = flow {
		merge(billingClientWrapper.purchases_subs, billingClientWrapper.purchases_inapp).collect {
			val sanisidro =
				it.find {
					// The auto-renew test is inside the predicate here, so any renewing purchase
					// of these three products counts.
					p -> p.isAutoRenewing &&
							(p.products.contains("com.pelnevik.alturario.sanisidro") ||
									p.products.contains("com.pelnevik.alturario.sanisidro.mensual") ||
									p.products.contains("com.pelnevik.alturario.fullsuscription3")
									)
				}
			if (sanisidro != null) {
				emit(true)
			} else {
				emit(false)
			}
		}
	}

	val hasAvellaneda: Flow<Boolean> = flow {
		// Only in-app purchases are scanned; subscription lists never affect this flow.
		billingClientWrapper.purchases_inapp.collect {
			val avellaneda =
				it.find {
					p ->
						p.products.contains("com.pelnevik.alturario.avellaneda") ||
								p.products.contains("com.pelnevik.alturario.anual.sanisidro")
				}
			if (avellaneda != null) {
				emit(true)
			} else {
				emit(false)
			}
		}
	}

	val hasPrepaidBasic: Flow<Boolean> = flow {
		billingClientWrapper.purchases_subs.collect {
			val pre =
				it.find {
					// Prepaid means a basic subscription that is not auto-renewing.
					p -> !p.isAutoRenewing && p.products.contains(BASIC_SUB)
				}
			emit(pre != null)
		}
	}

	val hasRenewablePremium: Flow<Boolean> = flow {
		billingClientWrapper.purchases_subs.collect {
			val premium =
				it.find {
					p -> p.products.contains(PREMIUM_SUB) && p.isAutoRenewing
				}
			emit(premium != null)
		}
	}

	companion object {
		private const val BASIC_SUB = "up_basic_sub"
		private const val PREMIUM_SUB = "up_premium_sub"
	}

	val premiumProductDetails: Flow<ProductDetails> = flow {
		billingClientWrapper.productWithProductDetails.collect {
			// Maps without this key emit nothing, so collectors wait until a map contains it. The
			// !! assumes the key maps to a non-null value.
			if (it.containsKey("com.pelnevik.alturario.sanisidro.mensual")) {
				emit(it["com.pelnevik.alturario.sanisidro.mensual"]!!)
			}
		}
	}

	/**
	 * These pass the wrapper's flows through unchanged.
	 */
	val premiumProducts: Flow<Map<String, ProductDetails>> = billingClientWrapper.productWithProductDetails
	val purchases: Flow<List<Purchase>> = billingClientWrapper.purchases_subs
	val isNewPurchaseAcknowledged: Flow<Boolean> = billingClientWrapper.isNewPurchaseAcknowledged
}
