/*
 * Starts Koin dependency injection with Android logging, the application as Android context, and
 * the definitions in appModule.
 */
package com.pelnevik.alturario

import com.pelnevik.alturario.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

fun AlturaRioApplication.initKoin(){
    // start Koin!
    startKoin {
        androidLogger()
        androidContext(this@initKoin)
        modules(appModule)
    }

}
