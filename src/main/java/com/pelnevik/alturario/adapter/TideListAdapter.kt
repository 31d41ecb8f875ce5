/*
 * Binds a replaceable list of Tide records to item_tide rows; setList swaps the whole list and
 * redraws every row, and each bind writes one tide's type, date and peak height.
 */
package com.pelnevik.alturario.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevik.alturario.R
import com.pelnevik.alturario.data.Tide
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rows of the tide table: type (Pleamar/Bajamar), date and time, height in cm.
 */
class TideListAdapter : RecyclerView.Adapter<TideListAdapter.TideViewHolder>() {

    /**
     * Only setList can replace the list, so the row count and the shown data stay in step.
     */
    var tides: List<Tide> = emptyList()
        private set

    /**
     * Formats in Spanish for Argentina; a tide on 3 March at 14:05 shows the short day name, then
     * 03/03 14:05.
     */
    private val dateFormat = SimpleDateFormat("EEE dd/MM HH:mm", Locale("es", "AR"))

    fun setList(list: List<Tide>) {
        tides = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TideViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tide, parent, false)
        return TideViewHolder(view)
    }

    override fun onBindViewHolder(holder: TideViewHolder, position: Int) {
        val tide = tides[position]
        holder.tvTipo.text = tide.tipo
        // A tide with no date shows an empty field instead of failing.
        holder.tvFecha.text = tide.fecha?.let { dateFormat.format(it) } ?: ""
        holder.tvAltura.text = "${tide.pico} cm"
    }

    override fun getItemCount(): Int = tides.size

    class TideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTipo: TextView = itemView.findViewById(R.id.tvTipo)
        val tvFecha: TextView = itemView.findViewById(R.id.tvFecha)
        val tvAltura: TextView = itemView.findViewById(R.id.tvAltura)
    }
}
