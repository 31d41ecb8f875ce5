/*
 * Feeds a fixed list of strings to a RecyclerView, one row per string. Each row inflates
 * item_long_text, and its holder looks up the textViewLong view once. Binding fetches the string
 * at the row's position and writes it into that view.
 */
package com.pelnevik.alturario.legal

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevik.alturario.R

/**
 * The list is read by index and its size is the item count.
 */
class LongTextAdapter(activity: Activity, private val mLines: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext : Context = activity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SimpleViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_long_text, parent,
                false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemModel: String? = getValueAt(position)
        // The cast holds because onCreateViewHolder only creates SimpleViewHolder and there is a
        // single view type.
        val itemHolder = holder as SimpleViewHolder

        itemModel?.let { setupValuesInWidgets(itemHolder, it) }

    }

    private fun getValueAt(position: Int): String? {
        // Throws IndexOutOfBoundsException outside the list, but RecyclerView only asks for
        // positions below getItemCount.
        return mLines[position]
    }

    override fun getItemCount(): Int {
        return mLines.size
    }

    private fun setupValuesInWidgets(itemHolder: SimpleViewHolder, model: String?) {
        model?.let { itemHolder.title.text = it }
    }

     /**
      * Inner class, so each holder keeps a reference to its adapter; findViewById runs once per
      * holder, not on every bind.
      */
     inner class SimpleViewHolder( itemView: View):RecyclerView.ViewHolder( itemView) {
        internal var title: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.textViewLong)
    }
}
