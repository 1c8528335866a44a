/*
 * Bridges a Flutter method channel named ble_broadcast to Android BLE scanning and advertising,
 * keeping the actual sessions and callbacks in a BleManager. Each Dart call is dispatched by name
 * in onMethodCall. initSmart must run before any other call, because every other branch reads the
 * manager. Scan and advertise starts reuse the session's stored callback objects, so the matching
 * stop calls can find them again.
 */
package ble.broadcast

import advertise.AdvertiseStarter
import manager.BleManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class BleBroadcastPlugin : FlutterPlugin,MethodCallHandler {

    lateinit var channel: MethodChannel

    /**
     * Assigned only by initSmart; any other method called first throws because this lateinit
     * property is still unset.
     */
    lateinit var smart : BleManager

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ble_broadcast")
        channel.setMethodCallHandler(this)

    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
       when(call.method){
           "startScaning" ->{
              // Each session's callback is set to the manager's shared scanCallback before
              // starting, and stopScaning later passes that same object, since Android matches a
              // stop to its start by callback.
              for(scan in smart.scanSessions){
                 scan.callback = smart.scanCallback
                 var adapter = scan.adapter
                  if(adapter != null && adapter.bluetoothLeScanner != null){
                      // An empty filter list plus CALLBACK_TYPE_ALL_MATCHES reports every
                      // advertisement seen, at the highest duty cycle.
                      val scanSettings =  ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
                      adapter.bluetoothLeScanner?.startScan(mutableListOf<ScanFilter>(), scanSettings, scan.callback)
                  }
              }
              // Answers at once, without waiting for any scan result; sessions without an adapter
              // or scanner are skipped silently.
              result.success(null)
           }
           "stopScaning" ->{
               for(scan in smart.scanSessions){
                   var adapter = scan.adapter
                   if(adapter != null && adapter.bluetoothLeScanner != null){
                       adapter.bluetoothLeScanner?.stopScan(scan.callback)
                   }
               }
               result.success(null)
           }
           "initSmart" ->{
              smart = BleManager(PluginCallback(this))
              result.success(null)
           }
           "startAdvertising" ->{
              // Expects a map with an Int under mode and a ByteArray under data, and the cast
              // fails on anything else; data needs at least two bytes.
              var args = call.arguments as Map<*, *>
              var mode = args["mode"] as Int
              var data = args["data"] as ByteArray
              // This branch never answers result directly: it goes to the start callback held by
              // the starter, which is attached to advertisers[0], the only session this branch
              // uses.
              var startCallback = AdvertiseStartCallback(result)
              var session = smart.advertisers[0]
              var starter = AdvertiseStarter(smart, 1, startCallback)
              session.starter = starter
              var settingBuilder = AdvertiseSettings.Builder()
              // Mode 1 selects low latency with high power; 0 and any other value fall back to
              // balanced with medium power.
              when(mode){
                  0 -> {
                      settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                      settingBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                  }1 -> {
                      settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                      settingBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                  }else -> {
                      settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                      settingBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                  }
              }
              settingBuilder.setConnectable(true)
              // A timeout of 0 keeps advertising until stopAdvertising is called.
              settingBuilder.setTimeout(0)
              var settings = settingBuilder.build()

              // manufacturer id from the first two bytes (little-endian), payload from the rest
              var manufacturerId = ((data[1].toInt() and 0xff) shl 8) or  (data[0].toInt() and 0xff)
              var dataBuilder = AdvertiseData.Builder()
              // For data 0x34 0x12 0xAA, the manufacturer ID is 0x1234 and the payload is the
              // single byte 0xAA.
              dataBuilder.addManufacturerData(manufacturerId,data.sliceArray(2 until data.size))
              var advertiseData = dataBuilder.build()
              // Without an adapter or advertiser, the starter gets
              // ADVERTISE_FAILED_FEATURE_UNSUPPORTED, just as a platform failure would reach it.
              if(session.adapter != null && session.adapter!!.bluetoothLeAdvertiser != null){
                  session.adapter!!.bluetoothLeAdvertiser?.startAdvertising(settings,advertiseData,session.advertiseCallback)
              }else starter.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
           }
           "stopAdvertising" ->{
               // Stops every advertiser session, not only the first one that startAdvertising
               // uses.
               for(session in smart.advertisers){
                   if(session.adapter != null && session.adapter!!.bluetoothLeAdvertiser != null){
                       session.adapter!!.bluetoothLeAdvertiser?.stopAdvertising(session.advertiseCallback)
                   }
               }
               result.success(null)
           }
           else -> {
               // Any unrecognised method name is reported back to Dart as not implemented.
               result.notImplemented()
           }
       }
    }
}
