/*
 * Calls meterBindCheck against the StandIn server for several meter names and collects each
 * resulting app broadcast as an "action device uid" string. The server starts with GM7721B2345678
 * bound to "9". A free meter is expected to succeed with uid 42 and stay owned by 42, and checking
 * it again succeeds again. The meter bound to "9" succeeds with uid 0, a malformed serial is
 * denied, and a GM232 serial is banned once the country is CN.
 */
package com.belmerix.gp920beta.networks.callbacks

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.belmerix.ble.Radio
import com.belmerix.ble.StandInMeter
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.standin.StandIn
import com.belmerix.utils.CountryConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeterBindCheckCallbackTest {

    @Test
    fun freeAndOwnMetersMayBePairedBadSerialsAreDeniedAndRetiredOnesBannedInChina() {
        StandIn.start().use { server ->
            server.bindMeter("GM7721B2345678", "9")
            Radio.on()
            val answers = mutableListOf<String>()
            val filter = IntentFilter()
            // Only the three meter_check actions are received, and substringAfterLast('.') keeps
            // the part after the prefix.
            listOf("success", "denied", "ban").forEach { filter.addAction("com.belmerix.gp920.meter_check_$it") }
            ApplicationProvider.getApplicationContext<Application>().registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // listOfNotNull drops a missing device or deviceUid, so denied and ban entries
                    // are the bare action.
                    answers += listOfNotNull(intent.action!!.substringAfterLast('.'),
                        intent.getParcelableExtra<BluetoothDevice>("device")?.name, intent.extras?.get("deviceUid")).joinToString(" ")
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED)
            val check = { name: String ->
                NetworkController.getInstance().meterBindCheck(Radio.device(StandInMeter(name, "", "", "", 3f)))
                StandIn.awaitIdle()
            }
            check("GM5721A2345678")
            check("GM5721A2345678")
            check("GM7721B2345678")
            check("GM572-1")
            CountryConfig.getInstance().setIso2("CN")
            check("GM2321A2345678")
            assertEquals(listOf("meter_check_success GM5721A2345678 42", "meter_check_success GM5721A2345678 42",
                "meter_check_success GM7721B2345678 0", "meter_check_denied", "meter_check_ban"), answers)
            // Only the first meter is recorded by the server as bound to uid 42.
            assertEquals("42", server.meterOwner("GM5721A2345678"))
        }
    }
}
