/*
 * Shows a person's HbA1c history as a scrolling list, with a coloured header card for the record
 * the presenter passes to setFirstHbA1cData. Control runs in a loop: onResume,
 * onHiddenChanged(false) and refreshA1cFragment ask HbA1cPresenter to query the database, and the
 * presenter answers through the contract methods showHaveNoData, showHaveData and
 * setFirstHbA1cData. Deleting starts from a list row or a long press on the header, goes through a
 * confirm dialog and a connectivity check, and goes on to the presenter. The presenter is built in
 * onViewCreated, so every query or delete needs the view to exist first.
 */
package com.belmerix.ui.module.logBook.hba1c

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belmerix.R
import com.belmerix.bionimeutils.AppUtils
import com.belmerix.database.data_source.INewHbA1cRecordDataSource
import com.belmerix.database.data_source.NewHbA1cRecordDataSource
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.extensions.getCompatColor
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.gp920beta.utilities.ElapsedTime
import com.belmerix.gp920beta.utilities.NetworkUtil
import com.belmerix.ui.adapter.HbA1cAdapter
import com.belmerix.ui.resource.ResourceService
import com.belmerix.utils.DateFormatCalculationUtils

import java.util.Locale

/**
 * Acts as the presenter's view, takes delete requests from list rows through the adapter callback,
 * and handles long presses on the header card.
 */
class HbA1cFragment : Fragment(), HbA1cContract.View, HbA1cAdapter.HbA1cAdapterCallback,
    View.OnLongClickListener {
    val TAG: String = "HbA1cFragment"

    /**
     * These lazy singletons are handed to the presenter in initParam, so the fragment and
     * presenter share one configuration and data source.
     */
    private val configurationService: ConfigurationService by lazy { ConfigurationService.getInstance() }
    private val newHbA1cRecordDataSource: INewHbA1cRecordDataSource by lazy {
        NewHbA1cRecordDataSource.getInstance()
    }
    private val resourceService: ResourceService by lazy { ResourceService.getInstance() }

    /**
     * Set on each setFirstHbA1cData call and read only by onLongClick; while it is null, a long
     * press does nothing and returns false.
     */
    private var firstHbA1cRecord: HbA1cRecord? = null


    /**
     * Assigned in initParam from onViewCreated; calling refreshA1cFragment before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: HbA1cPresenter

    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Null until the first showHaveData, which builds a new adapter on every query instead of
     * updating the old one.
     */
    private var hbA1cAdapter: HbA1cAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hba1c, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initParam()
    }

    private fun initView() {
        // Kept as a field because listIsTop asks it which row is fully visible.
        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerHba1c).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerHba1c).layoutManager = layoutManager

        requireView().findViewById<ConstraintLayout>(R.id.constraintHba1cTitleValue).setOnLongClickListener (this)

        // Posted so the divider has been laid out; before layout its width is 0, giving a negative
        // maxWidth. If the divider is 300 px and dp2px returns 40, the text is capped at 260 px.
        requireView().findViewById<View>(R.id.viewHba1cTitleValueDivider).post {
            requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).maxWidth =
                requireView().findViewById<View>(R.id.viewHba1cTitleValueDivider).width -
                        AppUtils.dp2px(
                            context,
                            20f
                        )
        }
    }

    private fun initParam() {
        // The A1c target is read once here, so the presenter keeps that string until the view is
        // created again.
        presenter = HbA1cPresenter(
            this, newHbA1cRecordDataSource, getA1cTarget(), configurationService,
            resourceService, NetworkController.getInstance()
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each resume, so records changed on other screens show up when the user
        // returns.
        presenter.queryA1cRecordDAOFromDatabase()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Fragments shown or hidden by a transaction get no onResume, so the list is reloaded here
        // when the fragment becomes visible again.
        if (!hidden) {
            presenter.queryA1cRecordDAOFromDatabase()
        }
    }

    override fun showHaveNoData() {
        requireView().findViewById<CardView>(R.id.cardViewHba1cTitleValue).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.includeHba1cHaveNoData).visibility = View.VISIBLE
    }

    override fun showHaveData(hbA1cRecordList: MutableList<HbA1cRecord>, is24Hour: Boolean) {
        // Unlike the presenter, the adapter reads the target again on each query, so a changed
        // goal reaches the rows at once.
        hbA1cAdapter = HbA1cAdapter(
            hbA1cRecordList,
            getA1cTarget(), this, is24Hour
        )

        requireView().findViewById<CardView>(R.id.cardViewHba1cTitleValue).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.includeHba1cHaveNoData).visibility = View.GONE

        requireView().findViewById<RecyclerView>(R.id.recyclerHba1c).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.recyclerHba1c).adapter = hbA1cAdapter
    }

    fun refreshA1cFragment() {
        presenter.queryA1cRecordDAOFromDatabase()
    }

    /**
     * Returns true when there is nothing to scroll. Otherwise it is true only when row 0 is fully
     * visible; findFirstCompletelyVisibleItemPosition gives -1 when no row fits fully, so that
     * case is false.
     */
    fun listIsTop(): Boolean = if (hbA1cAdapter == null || hbA1cAdapter!!.itemCount == 0) {
        true
    } else {
        layoutManager.findFirstCompletelyVisibleItemPosition() == 0
    }

    private fun getA1cTarget(): String {
        val a1cTarget = configurationService.getConfig(
            resourceService.getString(R.string.config_section_glycemic_goal),
            resourceService.getString(R.string.config_name_glycemic_a1c),
            "7.0"
        )
        // A stored "NONE" and a missing entry both resolve to the target "7.0".
        return if (a1cTarget != "NONE") {
            a1cTarget
        } else {
            "7.0"
        }
    }

    override fun setFirstHbA1cData(
        hbA1cRecord: HbA1cRecord,
        isHbA1cValueNotWarring: Boolean,
        is24Hour: Boolean
    ) {
        // Stored before the context check, so a long press can still find the record even if the
        // header update below was skipped.
        firstHbA1cRecord = hbA1cRecord

        // context is null while the fragment is detached; then the whole header update is skipped.
        context?.let { context ->

            val date = hbA1cRecord.effectiveDate

            val color = when (isHbA1cValueNotWarring) {
                true -> context.getCompatColor(R.color.enterprise_green)
                false -> context.getCompatColor(R.color.enterprise_orange)
            }
            requireView().findViewById<ConstraintLayout>(R.id.constraintHba1cTitleValue).setBackgroundColor(color)

            // One decimal in the device locale, so 7.26 shows as "7.3", or "7,3" where a comma is
            // the decimal sign.
            requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueValue).text =
                String.format(Locale.getDefault(),"%.1f", hbA1cRecord.hbA1cValue)

            // The stored date is a yyyyMMddHHmmss UTC string, shown in local time with either a
            // 24-hour pattern or an AM/PM pattern.
            requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueDate).text =
                DateFormatTools.getCustomUTCtoLocal(
                    date, "yyyyMMddHHmmss", if (is24Hour) {
                        "yyyy/MM/dd HH:mm"
                    } else {
                        "yyyy/MM/dd aa hh:mm "

                    }
                )

            // The same date string is turned into milliseconds so ElapsedTime can word how many
            // days ago it was.
            val unixTime = DateFormatCalculationUtils.getTimeToMillisecond(
                "yyyyMMddHHmmss",
                date, true
            )
            val agoTime = ElapsedTime(context).getElapsedTimeForDaysAgo(unixTime)
            requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueAgo).text =
                agoTime

            val source = hbA1cRecord.source
            // The manual and sync flags are integers, and only the value 1 counts as set.
            val isManual = hbA1cRecord.isManual() == 1

            if (source.isNotEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).visibility =
                    View.VISIBLE

                // Manual records show the bare source after two spaces, with no edit icon beside
                // it.
                if (isManual) {
                    requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).text =
                        String.format(Locale.getDefault(), "  %s", source)
                    // Takes back the initView width that an earlier non-manual record narrowed.
                    requireView().findViewById<View>(R.id.viewHba1cTitleValueDivider).post {
                        requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).maxWidth =
                            requireView().findViewById<View>(R.id.viewHba1cTitleValueDivider).width - AppUtils.dp2px(context, 20f)
                    }
                } else {
                    // Other records put the source into the from_source string and narrow the text
                    // by the edit icon's width. The post waits until the icon has been measured.
                    requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).text =
                        String.format(Locale.getDefault(), context.getString(R.string.from_source), source)

                    requireView().findViewById<View>(R.id.viewHba1cTitleValueDivider).post {

                        requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).maxWidth =
                            requireView().findViewById<View>(R.id.viewHba1cTitleValueDivider).width -
                                    requireView().findViewById<AppCompatImageView>(R.id.imgHba1cTitleValueEdit).width
                    }
                }
            } else {
                // An empty source hides the connection line completely.
                requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueConnection).visibility = View.GONE
            }

            // Manual records hide the edit icon, so they keep the width from initView.
            requireView().findViewById<AppCompatImageView>(R.id.imgHba1cTitleValueEdit).visibility = if (isManual) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // The pending label stays visible until the record is marked as synced to the server.
            requireView().findViewById<AppCompatTextView>(R.id.textHba1cTitleValueSyncPending).visibility =
                if (hbA1cRecord.isSyncToServer() == 1) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }


        }
    }

    /**
     * Called by the adapter for a list row. The record is deleted only after the user confirms,
     * and the presenter later reports back through deleteDataFinish.
     */
    override fun deleteHbA1c(hbA1cRecord: HbA1cRecord, position: Int) {
        AlertDialog.Builder(context)
            .setTitle(resourceService.getString(R.string.delete))
            .setMessage(resourceService.getString(R.string.delete_record_message))
            .setPositiveButton(
                getString(R.string.ok)
            ) { dialog, id ->
                if (NetworkUtil.getConnectivityEnable(context)) {
                    // Deletion needs a connection; the presenter handles the server and database
                    // and then calls deleteDataFinish.
                    presenter.deleteHbA1cData(hbA1cRecord)
                } else {
                    // When offline, the user sees a toast, the record stays, and the dialog closes
                    // anyway.
                    Toast.makeText(
                        context,
                        resources.getString(R.string.please_check_connection),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(
                getString(R.string.cancel)
            ) { dialog, id ->
                // User cancelled the dialog
            }
            .show()
    }

    override fun deleteDataFinish(position: Int) {
        // Removes the row from the adapter that is current now; if no list has been shown, the
        // safe call does nothing.
        hbA1cAdapter?.deleteItem(position)
    }


    /**
     * A long press on the header offers deletion only for a record that is both manual and already
     * synced.
     */
    override fun onLongClick(v: View): Boolean {

        return firstHbA1cRecord?.let {
            if (it.isManual() == 1 && it.isSyncToServer() == 1) {
                AlertDialog.Builder(context)
                    .setTitle(resourceService.getString(R.string.delete))
                    .setMessage(resourceService.getString(R.string.delete_record_message))
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { dialog, id ->
                        if (NetworkUtil.getConnectivityEnable(context)) {
                            presenter.deleteHbA1cData(it)
                        } else {
                            Toast.makeText(
                                context,
                                resources.getString(R.string.please_check_connection),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }.setNegativeButton(
                        getString(R.string.cancel)
                    ) { dialog, id ->
                        // User cancelled the dialog
                    }.show()
            }
            // Consumes the press whenever a header record exists, even when no dialog opens, so it
            // does not go on to other click handling.
            true

        } ?: false

    }
}
