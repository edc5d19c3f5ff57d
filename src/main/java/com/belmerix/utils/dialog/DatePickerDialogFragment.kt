/*
 * Create it with newInstance, because every read and write of the options goes through
 * requireArguments, which throws when no arguments were set. The two pickers are seeded from the
 * arguments. Confirm formats both days and compares them, then either shows an error or reports
 * the range and dismisses.
 */
package com.belmerix.utils.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.belmerix.R
import com.belmerix.utils.dialog.data.DatePickerData
import java.util.Locale

/**
 * Picks a start and an end day (start not after end) and hands them, as yyyyMMdd, to the
 * [DatePickerDialogFragmentCallback] among the shown fragments: the dialog is shown on the
 * activity's fragment manager while the one asking for it sits deeper.
 */
class DatePickerDialogFragment : DialogFragment() {

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        // This writes into the arguments bundle, so call it before the view is created; the value
        // then survives recreation.
        requireArguments().putBoolean(CANCEL_ON_TOUCH_OUTSIDE, cancel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_date_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.setCanceledOnTouchOutside(requireArguments().getBoolean(CANCEL_ON_TOUCH_OUTSIDE, true))
        val start = view.findViewById<DatePicker>(R.id.datePickerStart)
        val end = view.findViewById<DatePicker>(R.id.datePickerEnd)
        // On recreation the pickers restore their own state, so seeding them again would overwrite
        // the user's choice.
        if (savedInstanceState == null) {
            start.set(requireArguments().getSerializable(START) as DatePickerData)
            end.set(requireArguments().getSerializable(END) as DatePickerData)
        }
        view.findViewById<View>(R.id.btnDatePickerCancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btnDatePickerConfirm).setOnClickListener {
            val startDay = start.day()
            val endDay = end.day()
            // Fixed-width zero-padded yyyyMMdd strings compare in date order. A start in a later
            // year is greater even when its month is smaller.
            if (startDay > endDay) {
                // The error stays visible and the dialog stays open until a valid range is
                // confirmed or the dialog is cancelled.
                view.findViewById<View>(R.id.textDatePickerError).visibility = View.VISIBLE
                return@setOnClickListener
            }
            // If no callback fragment is found, the dialog still closes.
            findCallback(parentFragmentManager)?.onDatePickerDialogPositiveClick(startDay, endDay)
            dismiss()
        }
    }

    /**
     * DatePickerData's month is 1-based while DatePicker's is 0-based, so month 3 sets index 2.
     */
    private fun DatePicker.set(date: DatePickerData) = updateDate(date.year, date.month - 1, date.day)

    private fun DatePicker.day() = String.format(Locale.US, "%04d%02d%02d", year, month + 1, dayOfMonth)

    /**
     * Searches depth-first over the fragments and their children. The first added, visible match
     * wins.
     */
    private fun findCallback(fm: FragmentManager): DatePickerDialogFragmentCallback? {
        for (fragment in fm.fragments) {
            if (fragment is DatePickerDialogFragmentCallback && fragment.isAdded && !fragment.isHidden) return fragment
            findCallback(fragment.childFragmentManager)?.let { return it }
        }
        return null
    }

    companion object {
        private const val START = "start"
        private const val END = "end"
        private const val CANCEL_ON_TOUCH_OUTSIDE = "cancelOnTouchOutside"

        fun newInstance(start: DatePickerData, end: DatePickerData) = DatePickerDialogFragment().apply {
            arguments = Bundle().apply {
                putSerializable(START, start)
                putSerializable(END, end)
            }
        }
    }
}
