/*
 * Bridges Android callbacks to the channel: one answers a pending Dart call, the other forwards
 * scan results to Dart.
 */
package ble.broadcast

import android.bluetooth.le.ScanResult
import io.flutter.plugin.common.MethodChannel.Result

class AdvertiseStartCallback(val result: Result) {
    fun onSuccess() = result.success(null)
    fun onFailure(errorCode: Int) = result.error(errorCode.toString(), "advertise failed", null)
}

class PluginCallback(val plugin: BleBroadcastPlugin) {
    fun onScanResult(result: ScanResult) {
        val manufacturerData = result.scanRecord?.manufacturerSpecificData?.takeIf { it.size() > 0 }
        // Company id 0x004C with payload 1,2 becomes 0x4C,0,1,2 (low byte, high byte, payload);
        // later entries are dropped.
        val data = manufacturerData?.let { byteArrayOf(it.keyAt(0).toByte(), (it.keyAt(0) shr 8).toByte()) + it.valueAt(0) }
        plugin.channel.invokeMethod("onScanResult", mapOf("address" to result.device.address, "rssi" to result.rssi, "data" to data))
    }
}
