/*
 * Groups the Bluetooth state used for scanning and advertising: one ScanSession and one
 * AdvertiseSession, each on the default adapter, and a scan callback that passes every result to
 * PluginCallback.
 */
package manager

import advertise.AdvertiseStarter
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import ble.broadcast.PluginCallback

class BleManager(val callback: PluginCallback) {

    val scanSessions = listOf(ScanSession(BluetoothAdapter.getDefaultAdapter()))

    val advertisers = listOf(AdvertiseSession(BluetoothAdapter.getDefaultAdapter()))

    val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = callback.onScanResult(result)
    }
}

class ScanSession(val adapter: BluetoothAdapter?) {
    var callback: ScanCallback? = null
}

class AdvertiseSession(val adapter: BluetoothAdapter?) {

    /**
     * Receives start outcomes from advertiseCallback; while null they are dropped, so it must be
     * set before advertising starts.
     */
    var starter: AdvertiseStarter? = null

    val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) { starter?.onStartSuccess() }

        override fun onStartFailure(errorCode: Int) { starter?.onStartFailure(errorCode) }
    }
}
