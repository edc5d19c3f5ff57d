/*
 * Shows the scanned Bluetooth meters as a full-screen list and turns a tap into one of the host's
 * callbacks. onCreateView inflates the binding, then setView fills two parallel lists from the
 * constructor's devices and wires up the list and both buttons. A tap first checks whether the
 * meter is banned for the current server type, then asks for confirmation, and then checks
 * connectivity and the raw device name before choosing a callback. The back and cancel buttons of
 * the inner alerts close only that alert and leave the list open.
 */
package com.belmerix.gp920beta.dialog

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.databinding.DialogMeterDeviceListBinding
import com.belmerix.gp920beta.models.MeterInfo
import com.belmerix.gp920beta.utilities.NetworkUtil
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.InputHelper
import com.belmerix.utils.MeterDeviceUtils
import com.belmerix.utils.showWithScreenWidth

/**
 * Lists scanned meters and reports the user's choice through the callbacks below. The host sets
 * them before showing the dialog. Each path fires at most one callback and then closes the list.
 * The defaults let the system re-create it after a restore; that copy lists nothing and only closes.
 */
class MeterDeviceListDialog(private val deviceArrayList: List<BluetoothDevice> = emptyList(), private val context: Context = GP920Application.getInstance()) :
    DialogFragment() {
    private val TAG = "MeterDeviceListDialog"

    /**
     * Receives the device object taken from rowDevices, not the display text, so the host gets the
     * scanned device itself.
     */
    var onSuccess: ((BluetoothDevice) -> Unit)? = null
    var btnCancel: (() -> Unit)? = null
    var meterSnWrong: (() -> Unit)? = null
    var netWrong: (() -> Unit)? = null
    var tryAgain: (() -> Unit)? = null
    var banMeterSn: (() -> Unit)? = null

    lateinit var bind: DialogMeterDeviceListBinding

    /**
     * nameList and rowDevices are filled together, so one position names the same device in both.
     * For scanned devices A, B with no name, and C, row 0 is A and row 1 is C, so list positions
     * cannot index deviceArrayList.
     */
    private val nameList = mutableListOf<String>()
    private val rowDevices = mutableListOf<BluetoothDevice>()

    private val onItemClick = AdapterView.OnItemClickListener { _, _, position, _ ->
        if(MeterDeviceUtils.isBanChinaMeter(nameList[position], CountryConfig.getInstance().serverType)){
            AlertDialog.Builder(context)
                .setTitle(R.string.system_not_support)
                .setMessage(R.string.stop_support_meter_dialog_info)
                .setPositiveButton(R.string.dialog_back_choose,null)
                .setNegativeButton(R.string.online_customer_service) { _, _ ->
                    banMeterSn?.invoke()
                    dismiss()
                }.showWithScreenWidth(requireActivity())
        } else {
            AlertDialog.Builder(context).setTitle("")
                .setMessage("${context.getString(R.string.connect_to)} ${nameList[position]} ?")
                .setPositiveButton(context.getString(R.string.confirm)) { _, _ ->
                    if (NetworkUtil.getConnectivityEnable(context)) {
                        // The space test reads the raw Bluetooth name rather than the display text
                        // in nameList. A null name skips the test and goes to onSuccess.
                        val name = rowDevices[position].name
                        if (name != null && name.contains(" ")) {
                            meterSnWrong?.invoke()
                        } else {
                            onSuccess?.invoke(rowDevices[position])
                        }
                        dismiss()

                    } else {
                        // With no connectivity, neither the name test nor onSuccess runs.
                        netWrong?.invoke()
                        dismiss()
                    }

                }.setNegativeButton(context.getString(R.string.cancel)) { _, _ ->

                }.showWithScreenWidth(requireActivity())
        }
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            // bind is read at click time, by which point onCreateView has set it. A click on any
            // other view does nothing.
            bind.btnDialogMeterDeviceCancel.id -> {
                btnCancel?.invoke()
                dismiss()
            }
            bind.btnDialogMeterDeviceSearchAgain.id -> {
                tryAgain?.invoke()
                dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        bind = DialogMeterDeviceListBinding.inflate(inflater, container, false)
        setView()
        return bind.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Supplies only the themed window; the content comes from onCreateView, which
        // DialogFragment places into this dialog.
        return Dialog(requireActivity(), R.style.FullScreenDialogToastTheme)
    }

    private fun setView() {
        bind.btnDialogMeterDeviceCancel.setOnClickListener(onClickListener)
        bind.btnDialogMeterDeviceSearchAgain.setOnClickListener(onClickListener)
        deviceArrayList.forEach { bluetoothDevice ->
            bluetoothDevice.name.run {
                // A device whose name fails this check gets no row at all, which keeps both lists
                // the same length.
                if (InputHelper.isNotEmpty(this)) {
                    nameList.add(MeterInfo.getMeterDisplaySerial(this))
                    rowDevices.add(bluetoothDevice)
                }
            }
        }
        val deviceListViewAdapter = ArrayAdapter(context, R.layout.item_device_list_view_item, nameList)
        bind.listDialogMeterDevice.run {
            adapter = deviceListViewAdapter
            setOnItemClickListener(onItemClick)
        }
    }
}
