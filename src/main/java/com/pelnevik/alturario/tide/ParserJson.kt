/*
 * Parses tide JSON with Gson. parseFilename reads an asset as text through Utils and decodes it as
 * a list of Marea. parseString decodes one Marea and only logs it.
 */
package com.pelnevik.alturario.tide

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ParserJson {
    fun parseString(string: String) {

        val marea = Gson().fromJson(string, Marea::class.java)

        Log.i("data", marea.toString())

    }

    fun parseFilename(context: Context, filename: String) : List<Marea> {
        val jsonFileString = Utils.getJsonFromAssets(context, filename)!!
        Log.i("data", jsonFileString)

        // The TypeToken keeps the List element type, which a plain class literal would lose to
        // erasure.
        val listType = object : TypeToken<List<Marea>>() {}.type

        return Gson().fromJson<List<Marea>>(jsonFileString, listType)
    }


}
