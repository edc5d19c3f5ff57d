/*
 * Lists the records brought by one meter sync in a dialog fragment: a title with their count, one
 * formatted line per record, and an OK button. newInstance fills the fields that the view code
 * reads, so it has to be used in place of the bare constructor. onDismiss reports the close to the
 * hosting activity.
 */
package com.belmerix.gp920beta.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belmerix.R
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.ui.module.overView.chart.MonitoringChartFragment
import com.belmerix.utils.Unit
import java.util.Locale

/**
 * The readings a meter sync brought, newest first: time and value in the account's unit, values
 * below minValueByLocale (mg/dL) as "LO". Closing it tells the host (SyncCompletedDialogCallback).
 */
class SyncCompletedDialog : DialogFragment() {

    /**
     * These defaults hold only when newInstance is skipped: no records, mg/dL, a threshold of 0 so
     * that no value shows as LO, and 12-hour time.
     */
    private var records = ArrayList<GlucoseRecordEntity>()
    private var unit = Unit.MG
    private var minValueByLocale = 0
    private var timeSystem24 = false

    companion object {
        fun newInstance(records: ArrayList<GlucoseRecordEntity>, unit: Unit, minValueByLocale: Int, timeSystem24: Boolean) =
            SyncCompletedDialog().apply {
                // The caller's list is kept as the same object, not copied.
                this.records = records
                this.unit = unit
                this.minValueByLocale = minValueByLocale
                this.timeSystem24 = timeSystem24
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_sync_completed, container, false).apply {
            // The title counts every record, whatever its type or value.
            findViewById<TextView>(R.id.textSyncCompletedTitle).text = getString(R.string.sync_completed_readings, records.size)
            findViewById<ListView>(R.id.listSyncCompleted).adapter = ArrayAdapter(
                context, android.R.layout.simple_list_item_1, records.sortedByDescending { it.recordTime }.map(::line)
            )
            findViewById<Button>(R.id.btnSyncCompletedOk).setOnClickListener { dismiss() }
        }

    private fun line(record: GlucoseRecordEntity): String {
        val time = DateFormatTools.getCustomDateFormat(record.recordTime, "yyyyMMddHHmmss",
            if (timeSystem24) "yyyy/MM/dd HH:mm" else "yyyy/MM/dd hh:mm a")
        val value = when {
            // The LO check comes first and compares the raw mg/dL value, so one threshold serves
            // both units. For example, with minValueByLocale 20, a value of 15 shows LO while 20
            // shows its number.
            record.value < minValueByLocale -> getString(R.string.glucose_lo)
            // The value is converted with MonitoringChartFragment.MGDL_PER_MMOL and shown with one
            // decimal in the device locale's number format.
            unit == Unit.MMOL -> String.format(Locale.getDefault(), "%.1f", record.value / MonitoringChartFragment.MGDL_PER_MMOL)
            else -> record.value.toString()
        }
        // The unit's string form is printed even after LO.
        return "$time   $value $unit"
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? SyncCompletedDialogCallback)?.onSyncCompletedDialogDismiss()
    }
}
