package com.belmerix.ui.module.entries

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.belmerix.R
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.utilities.DateFormatTools

/** A logbook tab listing rows made from the stored glucose records, first row on top. */
abstract class RecordListFragment : Fragment() {

    private var listView: ListView? = null

    protected abstract fun rows(): List<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_record_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById<ListView>(R.id.listRecordList).apply {
            emptyView = view.findViewById(R.id.textRecordListEmpty)
        }
        refreshList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listView = null
    }

    /** Before its view exists the tab has nothing to refresh: it loads when the view is made. */
    protected fun refreshList() {
        listView?.run { adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows()) }
    }

    protected fun isListAtTop(): Boolean = listView?.run {
        childCount == 0 || (firstVisiblePosition == 0 && getChildAt(0).top >= paddingTop)
    } ?: true

    protected fun scrollListToTop() {
        listView?.setSelection(0)
    }

    /** Readings (type 0) or ketones (type 1), newest first. */
    protected fun records(type: Int): List<GlucoseRecordEntity> = GlucoseRecordDAO(context).getRecords(type)

    companion object {
        fun time(record: GlucoseRecordEntity): String =
            DateFormatTools.getCustomDateFormat(record.recordTime, "yyyyMMddHHmmss", "yyyy/MM/dd HH:mm")

        /** The meal mark's label: before (1) or after (2) a meal, else none. */
        fun mark(context: Context, record: GlucoseRecordEntity): String = when (record.mark) {
            1 -> context.getString(R.string.logbook_before_meal)
            2 -> context.getString(R.string.logbook_after_meal)
            else -> ""
        }
    }
}
