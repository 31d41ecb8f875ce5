/*
 * Helpers for reading an asset file as text and for creating a coroutine scope.
 */
package com.pelnevik.alturario.tide

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.io.IOException
import java.nio.charset.Charset

object Utils {

    fun getJsonFromAssets(context: Context, fileName: String): String? {
        val jsonString: String
        try {
            val stream = context.assets.open(fileName)
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
            jsonString = String(buffer, Charset.defaultCharset())
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            // A read failure prints its stack trace and returns null, so callers must handle null.
            return null
        }
        return jsonString
    }

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the others. No dispatcher is
     * given, so coroutines launched here run on Dispatchers.Default.
     */
    fun createApplicationScope(): CoroutineScope = CoroutineScope(SupervisorJob())
}
