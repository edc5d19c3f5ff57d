/*
 * Collects the outcome of a meter sync through the setters and append, then turns it into a chain
 * of dialogs when showSyncCompletedDialog is called. The chain runs in order: abnormal-time
 * readings, then records belonging to another user, then a success summary picked by which record
 * lists are non-empty. Each dialog's button either opens the deviant-record screen or moves on to
 * the next check. All three dialogs are built from the state held at the moment
 * showSyncCompletedDialog runs, so every setter must be called before it. Several end points send
 * an "action_start_scan" broadcast to start scanning again.
 */
package com.belmerix.gp920beta.ble

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.belmerix.R
import com.belmerix.gp920beta.database.SQLiteDatabaseManager
import com.belmerix.gp920beta.dialog.SyncCompletedDialog
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.ui.module.main.MainActivity
import com.belmerix.ui.module.meterDeviantRecord.MeterDeviantRecordActivity
import com.belmerix.utils.Unit as Gp920Unit
import com.belmerix.utils.dialog.SubTitleDialog
import com.belmerix.utils.extensions.showAsSimpleName

/**
 * Holds the state of one sync result; the activity is used both to build dialogs and to send the
 * scan broadcasts.
 */
class SyncCompletedController(private val activity: AppCompatActivity, private val listener: SyncCompletedListener) {

    private val TAG = "SyncCompletedController"
    private val unit: Gp920Unit
    private val minValueByLocale: Int
    private val timeSystem24: Boolean

    private var transTotalSize = 0
    private var transCountSize = 0
    private var invalidDateCount = 0
    private var errorMeterSnCountData = 0
    private var uidNotMatchCount = 0

    private var glucoseEntities = ArrayList<GlucoseRecordEntity>()
    private var ketonesEntities = ArrayList<GlucoseRecordEntity>()
    private var errorEntities = ArrayList<GlucoseRecordEntity>()

    private var errorTimeDialog: SubTitleDialog.Builder? = null
    private var nonUserDialog: SubTitleDialog.Builder? = null
    private var successDialog: SubTitleDialog.Builder? = null
    private var completeGlucoseDialog: SyncCompletedDialog? = null

    /**
     * Read from configuration once, on first use; the stored text is compared with "true" ignoring
     * case, so any other value, including the default "false", turns the feature off.
     */
    private val isOpenKetones by lazy {
        SQLiteDatabaseManager.getInstance().provideConfigurationService().run {
            getConfig("feature_ketones", "isOpenKetones", "false").toBoolean()
        }
    }

    init {
        with(SQLiteDatabaseManager.getInstance().provideConfigurationService()) {
            // Falls back to the MG unit when no unit has been stored.
            unit = Gp920Unit.getUnit(getConfig(activity.getString(R.string.config_section_glycemic_goal), activity.getString(R.string.config_name_glycemic_unit), Gp920Unit.MG.toString()))
            // The stored value must parse as an Int, otherwise construction throws
            // NumberFormatException; the default is 10.
            minValueByLocale = getConfig(activity.getString(R.string.config_section_glycemic_goal),activity.getString(R.string.config_name_min_value_by_locale),"10").toInt()
            // The 24-hour flag is true only when the stored value is exactly "1".
            timeSystem24 = getConfig(activity.getString(R.string.config_section_glycemic_goal),activity.getString(R.string.is_24_hour_view),activity.getString(R.string.is_24_hour_view_default)) == "1"
            uidNotMatchCount = 0
        }
    }

    /**
     * Adds to whatever list glucoseEntities currently refers to, which is the caller's own list
     * once setCorrectGlucoseEntities has been called.
     */
    fun append(entity: GlucoseRecordEntity) {
        glucoseEntities.add(entity)
    }

    fun showSyncCompletedDialog() {
        // Nothing was received or rejected, so no dialog is shown at all.
        if (errorEntities.size == 0 && glucoseEntities.size == 0 && uidNotMatchCount == 0 && ketonesEntities.size == 0) {
            return
        } else if (errorMeterSnCountData != 0 && glucoseEntities.size - errorMeterSnCountData <= 0) {
            return
        }
        // A mismatch means the transfer stopped early, e.g. a total of 50 with only 48 counted, so
        // the retry dialog replaces the whole chain.
        if (transTotalSize != transCountSize) {
            Log.d(TAG, "transTotalSize: $transTotalSize")
            Log.d(TAG, "transCountSize: $transCountSize")
            showSyncNotCompleteDialog()
            return
        }
        // All dialogs are built up front so that later steps in the chain, reached from button
        // callbacks, find them ready.
        setErrorTimeDialog()
        setNonUserDialog()
        setSuccessDialog()
        if (activity is MainActivity) {
            checkError()
        } else {
            // For any activity other than MainActivity, the whole check, including the early
            // returns, runs again after 500 ms on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                showSyncCompletedDialog()
            }, 500)
        }
    }

    private fun setErrorTimeDialog() {
        // The count shown is the number of records with an abnormal time.
        val msg = String.format(activity.getString(R.string.abnormal_time_readings_content), errorEntities.size)
        errorTimeDialog = SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle)
            .setTitle(R.string.abnormal_time_readings)
            .setMessage(msg, Gravity.CENTER)
            .setPositiveButton(R.string.go_to_check) { _, _ ->
                goToMeterDeviantRecordActivity("AbnormalTimeActivity")
            }.setCancelable(false)
    }

    private fun setNonUserDialog() {

        val message = String.format(activity.getString(R.string.abnormal_user_glucose_record), uidNotMatchCount)
        // With the ketones feature on, the button opens the non-user record screen; otherwise it
        // acknowledges the notice and continues to checkSuccess.
        val positiveButtonText = when (isOpenKetones) {
            true -> R.string.go_to_check
            else -> R.string.i_got_it
        }
        nonUserDialog = SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle)
            .setTitle(R.string.not_current_user_record)
            .setMessage(message, Gravity.CENTER)
            .setPositiveButton(positiveButtonText) { _, _ ->
                when (isOpenKetones) {
                    true -> goToMeterDeviantRecordActivity("NonUserActivity")
                    else -> checkSuccess()
                }
            }.setCancelable(false)
    }


    private fun setSuccessDialog() {
        // Both lists non-empty gives the combined dialog and glucose alone gives the glucose
        // fragment. Every other case gives the ketone-only dialog, including both lists being
        // empty, where the count shown is 0.
        when {
            glucoseEntities.size != 0 && ketonesEntities.size != 0 -> {
                successDialog = getAllEntitiesDialog()
            }
            glucoseEntities.size != 0 -> {
                setSingleGlucoseDialog()
            }
            else -> {
                successDialog = getSingleKetonesDialog()
            }
        }
    }

    private fun getAllEntitiesDialog(): SubTitleDialog.Builder {
        // For example, 5 glucose and 2 ketone records give a total of 7, followed by 5 and 2 in
        // the message.
        val totalSize = ketonesEntities.size + glucoseEntities.size
        val string =
            activity.getString(R.string.dialog_complete_total_record_num, totalSize, glucoseEntities.size, ketonesEntities.size)
        val msg = String.format(string)
        return SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle).setTitle(R.string.sync_completion)
            .setMessage(msg, Gravity.CENTER).setCloseButtonEnable(true).setPositiveButtonBackgroundDefault(false)
            .setNegativeButton(R.string.check_ketones) { _, _ ->
                listener.changeKetonesFragment()
                // After switching the tab, scanning restarts with the sync-all extra set to false.
                startSyncAll()
            }.setPositiveButton(R.string.check_glucose) { _, _ ->
                listener.changeGlucoseFragment()
                startSyncAll()
            }.setCancelable(false)
    }

    private fun setSingleGlucoseDialog() {
        // The glucose-only case uses a dialog fragment instead of successDialog, so successDialog
        // keeps whatever value it held before.
        completeGlucoseDialog = SyncCompletedDialog.newInstance(
            glucoseEntities,
            unit,
            minValueByLocale,
            timeSystem24
        )
        completeGlucoseDialog?.setCancelable(false)
    }

    private fun getSingleKetonesDialog(): SubTitleDialog.Builder {
        val string =
            activity.getString(R.string.dialog_total_ketones_record_num, ketonesEntities.size)
        val msg = String.format(string)
        return SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle).setTitle(R.string.sync_completion)
            .setMessage(msg, Gravity.CENTER).setNegativeButton(R.string.go_to_check) { _, _ ->
                listener.changeKetonesFragment()
                startSyncAll()
            }.setPositiveButton(R.string.i_got_it) { _, _ ->
                startSyncAll()
            }.setCancelable(false)
    }

    private fun showSyncNotCompleteDialog() {
        // The dialog is shown only when the host is a resumed MainActivity; in any other case
        // nothing is shown.
        if (activity is MainActivity && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle)
                .setTitle(R.string.bluetooth_connect_sync_error)
                .setMessage(R.string.sync_not_success_try_again, Gravity.CENTER)
                .setNegativeButton(R.string.dialog_back_choose) { _, _ -> }
                .setPositiveButton(R.string.sync_try_again) { _, _ ->
                    Log.d(TAG, "showDisConnectDialog: startScanMeter SyncAll")
                    // Retrying sends the sync-all extra as true, whereas startSyncAll sends false.
                    val intent = Intent(
                        "action_start_scan"
                    ).putExtra("com.belmerix.android.ble.get_start_action_sync_all", true)
                    activity.sendBroadcast(intent)
                }.show()
        }
    }

    private fun checkUidNotMatchError() {
        if (uidNotMatchCount > 0) {
            // The dialog's button carries on to checkSuccess or to the record screen.
            nonUserDialog?.show()
        } else {
            checkSuccess()
        }
    }

    private fun checkError() {
        // Abnormal-time records take priority; the later checks are reached only when there are
        // none.
        if (errorEntities.size > 0) {
            errorTimeDialog?.show()
        } else {
            checkUidNotMatchError()
        }
    }

    private fun checkSuccess() {
        // A non-empty ketone list means successDialog is either the combined or the ketone-only
        // dialog. With only glucose records the fragment is shown, and with neither, scanning
        // restarts without the sync-all extra.
        if (ketonesEntities.size != 0) {
            successDialog?.show()
        } else if (glucoseEntities.size > 0) {
            completeGlucoseDialog?.showAsSimpleName(activity.supportFragmentManager)
        } else {
            val intent = Intent(
                "action_start_scan"
            )
            activity.sendBroadcast(intent)
        }
    }

    private fun goToMeterDeviantRecordActivity(fragmentString: String) {
        MeterDeviantRecordActivity.intentInNextPage(activity, fragmentString)
    }

    private fun startSyncAll() {
        // No broadcast is sent while the activity is finishing.
        if (!activity.isFinishing) {
            val intent = Intent(
                "action_start_scan"
            ).putExtra("com.belmerix.android.ble.get_start_action_sync_all", false)
            activity.sendBroadcast(intent)
        }
    }

    fun setErrorTimeEntities(errorTimeEntities: ArrayList<GlucoseRecordEntity>) {
        // Stores the caller's list itself, not a copy.
        errorEntities = errorTimeEntities
    }

    fun setCorrectGlucoseEntities(correctEntities: ArrayList<GlucoseRecordEntity>) {
        // Replaces the list reference, so records added earlier through append are dropped from
        // this controller.
        glucoseEntities = correctEntities
    }

    fun setCorrectKetonesEntities(correctEntities: ArrayList<GlucoseRecordEntity>) {
        ketonesEntities = correctEntities
    }

    fun setOtherUidCount(otherUidCount: Int) {
        uidNotMatchCount = otherUidCount
    }

    fun setInvalidTimeDataCount(invalidTimeDataCount: Int) {
        invalidDateCount = invalidTimeDataCount
    }

    fun setErrorMeterSnDataCount(errorMeterSnCount: Int) {
        errorMeterSnCountData = errorMeterSnCount
    }

    /**
     * Compared against the transferred count to decide whether the sync finished.
     */
    fun setTransTotal(transTotal: Int) {
        transTotalSize = transTotal
    }

    fun setTransCount(transCount: Int) {
        transCountSize = transCount
    }

    /**
     * Called from the combined and ketone dialogs to switch the host to the matching record view
     * before scanning restarts.
     */
    interface SyncCompletedListener {
        fun changeKetonesFragment()
        fun changeGlucoseFragment()
    }
}
