/*
 * Registers Koin bindings: one billing wrapper per app, one subscription repository built from it,
 * and two view model factories.
 */
package com.pelnevik.alturario.di

import com.pelnevik.alturario.billing.BillingClientWrapper
import com.pelnevik.alturario.billing.SubscriptionDataRepository
import com.pelnevik.alturario.viewmodel.PremiumViewModel
import com.pelnevik.alturario.viewmodel.TabStationViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    // BillingClientWrapper
    single { BillingClientWrapper(androidApplication()) }
    // SubscriptionDataRepository, needs a BillingClientWrapper
    single { SubscriptionDataRepository(get()) }
    // get() resolves each constructor argument by type from the loaded Koin modules.
    viewModel { TabStationViewModel(get()) }
    viewModel { PremiumViewModel(get()) }
}
