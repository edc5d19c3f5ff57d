/*
 * Drives MeterDeviceListDialog inside a Robolectric activity. show builds Bluetooth devices named
 * from its arguments, wires every callback to append to calls, shows the dialog and drains the
 * main looper. pick taps the first row and presses one button of the confirmation AlertDialog that
 * follows. The tests expect rows only for named devices with parenthesised text removed, the
 * fragment to come back after recreation, and each pick to end in one callback chosen by serial
 * format, network state and country.
 */
package com.belmerix.gp920beta.dialog

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.ble.Radio
import com.belmerix.utils.CountryConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeterDeviceListDialogTest {

    private val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    init {
        // Radio.on runs once per test instance, before show asks the default adapter for remote
        // devices.
        Radio.on()
    }

    private fun show(vararg names: String?) = MeterDeviceListDialog(
        names.mapIndexed { i, name ->
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("BE:00:00:00:00:0$i").also { shadowOf(it).setName(name) }
        }, screen
    ).apply {
        onSuccess = { calls += "success ${it.name}" }
        meterSnWrong = { calls += "wrong" }
        netWrong = { calls += "no network" }
        banMeterSn = { calls += "ban" }
        show(screen.supportFragmentManager, "devices")
        // Dialog fragments are committed asynchronously; idling the main looper makes bind and the
        // list ready before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row, then the given button of the dialog that asks about it. */
    private fun pick(dialog: MeterDeviceListDialog, button: Int): AlertDialog {
        // Row 0 is the first named device, because unnamed ones get no row.
        dialog.bind.listDialogMeterDevice.performItemClick(null, 0, 0)
        val asked = ShadowDialog.getLatestDialog() as AlertDialog
        asked.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return asked
    }

    @Test
    fun rowsShowTheDisplaySerialOfNamedDevicesOnly() {
        val list = show("GM722(G)1A23456", null, "", "GM5721A2345678").bind.listDialogMeterDevice
        // "GM722(G)1A23456" is shown as "GM7721A23456", while the null and empty names are left
        // out.
        assertEquals(listOf("GM7221A23456", "GM5721A2345678"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun theListIsShownAgainWhenItsScreenIsRecreated() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        MeterDeviceListDialog(emptyList(), screen.get()).show(screen.get().supportFragmentManager, "devices")
        shadowOf(Looper.getMainLooper()).idle()
        screen.recreate()
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("devices") is MeterDeviceListDialog)
    }

    @Test
    fun aPickedMeterIsCheckedForSpacesNetworkAndTheChinaBan() {
        pick(show("GM5721A2345678"), DialogInterface.BUTTON_POSITIVE)
        // The null-named device has no row, so row 0 here is the second device.
        pick(show(null, "GM7721B2345678"), DialogInterface.BUTTON_POSITIVE)
        // A space inside the serial leads to meterSnWrong instead of success.
        pick(show("GM572 1A2345678"), DialogInterface.BUTTON_POSITIVE)
        val connectivity = screen.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the next pick of a valid serial reports netWrong.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        pick(show("GM5721A2345678"), DialogInterface.BUTTON_POSITIVE)
        // With the country set to CN, picking a GM232 serial fires banMeterSn, and that
        // confirmation dialog carries the system_not_support title.
        CountryConfig.getInstance().setIso2("CN")
        val asked = pick(show("GM2321A2345678"), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("success GM5721A2345678", "success GM7721B2345678", "wrong", "no network", "ban"), calls)
        assertEquals(screen.getString(R.string.system_not_support), asked.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }
}
