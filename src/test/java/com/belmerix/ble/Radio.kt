package com.belmerix.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The air between stand-in meters and the phone: Bluetooth on, and advertisements into the shadow scanner. */
object Radio {

    fun on(): BluetoothAdapter {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        return BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    }

    /** Bluetooth and location on (a scan needs both), the permissions granted. */
    fun onWithLocation() {
        on()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The phone's view of the meter; the user accepts its pairing request. */
    fun device(meter: StandInMeter): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(meter.address).also {
            shadowOf(it).setName(meter.name)
            shadowOf(it).setCreatedBond(true)
        }

    /** Running scans get the advertisement now, scans started later when they start. */
    fun advertise(device: BluetoothDevice, meter: StandInMeter) {
        val result = ScanResult(device, ScanRecord.parseFromBytes(meter.advertisement()), -50, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
