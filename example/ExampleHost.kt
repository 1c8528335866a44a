// The start: does the Flutter engine's part for BleBroadcastPlugin; Robolectric is the device.
package ble.broadcast

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.*
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Handlers the plugin registers and the calls it sends to Dart land in this messenger's
     * handlers and sent.
     */
    val messenger = BinaryMessenger()
    val binding = FlutterPluginBinding(messenger)
    val plugin = BleBroadcastPlugin()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    // Bluetooth on (or off), then attach and initSmart
    fun start(on: Boolean = true): String {
        shadowOf(adapter).setEnabled(on)
        plugin.onAttachedToEngine(binding)
        return send("initSmart")
    }

    // sends a call and returns the reply
    fun send(method: String, arguments: Any? = null): String {
        var reply = "no reply"
        // The !! throws unless the plugin has registered its handler, so start must run first;
        // reply stays "no reply" if the handler never answers.
        messenger.handlers["ble_broadcast"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Runs the tasks queued on the main looper, so replies and callbacks posted there arrive
        // before reply is returned.
        shadowOf(Looper.getMainLooper()).idle()
        println("$method: $reply")
        return reply
    }

    // the scanner hears an advertisement (raw record)
    fun hear(record: ByteArray): Map<*, *> {
        // Record 5,-1,0x4C,0,1,2 is one manufacturer-specific AD structure: length 5, type 0xFF,
        // company id 0x004C little-endian, payload 1,2; rssi is -60 and timestamp 0.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0)
        // single() fails unless exactly one scan is registered, so startScaning must come first.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        // Takes the latest call sent to Dart, which is the onScanResult just produced.
        val args = messenger.sent.last().arguments as Map<*, *>
        println("to Dart: onScanResult ${(args["data"] as ByteArray?)?.toList()}")
        return args
    }

    @Test
    fun run() {
        start()
        send("startScaning")
        hear(byteArrayOf(5, -1, 0x4C, 0, 1, 2))
        send("startAdvertising", mapOf("mode" to 1, "data" to byteArrayOf(0x4C, 0, 1, 2)))
        send("stopAdvertising")
        send("stopScaning")
        plugin.onDetachedFromEngine(binding)
    }
}
