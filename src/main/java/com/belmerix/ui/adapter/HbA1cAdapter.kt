/*
 * Binds HbA1c records to item_hba1c rows. The value is shown to one decimal and coloured against
 * the target, the stored UTC date is shown in local time in 24- or 12-hour form, and the source is
 * labelled by how the record was entered. A long press hands the record and its current position
 * to the callback. deleteItem removes a row from the list the adapter shares with its creator.
 */
package com.belmerix.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belmerix.R
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.extensions.getCompatColor
import com.belmerix.gp920beta.utilities.DateFormatTools
import java.util.Locale

/** The HbA1c list: one row per record (value coloured against the target, date, source). */
class HbA1cAdapter(
    private val hbA1cRecordList: MutableList<HbA1cRecord>,
    a1cTarget: String,
    private val callback: HbA1cAdapterCallback,
    private val is24Hour: Boolean
) : RecyclerView.Adapter<HbA1cAdapter.ViewHolder>() {

    interface HbA1cAdapterCallback {
        fun deleteHbA1c(hbA1cRecord: HbA1cRecord, position: Int)
    }

    /**
     * Parsed once, so a target that is not a number makes construction throw
     * NumberFormatException.
     */
    private val target = a1cTarget.toFloat()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value: AppCompatTextView = view.findViewById(R.id.textItemHba1cValue)
        val date: AppCompatTextView = view.findViewById(R.id.textItemHba1cDate)
        val source: AppCompatTextView = view.findViewById(R.id.textItemHba1cSource)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_hba1c, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = hbA1cRecordList[position]
        val context = holder.itemView.context
        holder.value.text = String.format(Locale.getDefault(), "%.1f", record.hbA1cValue)
        holder.value.setTextColor(
            context.getCompatColor(
                if (record.hbA1cValue <= target) R.color.enterprise_green else R.color.enterprise_orange
            )
        )
        // An effective date that does not match yyyyMMddHHmmss is shown exactly as stored.
        holder.date.text = DateFormatTools.getCustomUTCtoLocal(
            record.effectiveDate, "yyyyMMddHHmmss", if (is24Hour) "yyyy/MM/dd HH:mm" else "yyyy/MM/dd aa hh:mm"
        )
        // An empty source shows nothing. A manual record (isManual 1) shows the source as is, and
        // any other record wraps it in from_source.
        holder.source.text = when {
            record.source.isEmpty() -> ""
            record.isManual() == 1 -> record.source
            else -> context.getString(R.string.from_source, record.source)
        }
        holder.itemView.setOnLongClickListener {
            // adapterPosition is read at press time, so it stays correct after earlier rows were
            // removed.
            callback.deleteHbA1c(record, holder.adapterPosition)
            true
        }
    }

    override fun getItemCount(): Int = hbA1cRecordList.size

    fun deleteItem(position: Int) {
        // The row leaves the shared list before the notification, so the count the RecyclerView
        // reads already excludes it.
        hbA1cRecordList.removeAt(position)
        notifyItemRemoved(position)
    }
}
