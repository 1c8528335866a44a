/*
 * Checks the plugin end to end through ExampleHost: channel registration and removal, a
 * low-latency unfiltered scan whose manufacturer data reaches Dart, and advertising that fails
 * with Android error codes before succeeding and stopping.
 */
package ble.broadcast

import android.bluetooth.le.ScanSettings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleBroadcastPluginTest {
    @Test
    fun channel() = with(ExampleHost()) {
        assertEquals("success null", start())
        assertEquals("notImplemented", send("unknown"))
        plugin.onDetachedFromEngine(binding)
        assertNull(messenger.handlers["ble_broadcast"])
    }

    @Test
    fun scanning() = with(ExampleHost()) {
        start()
        assertEquals("success null", send("startScaning"))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val scan = scanner.activeScans.single()
        assertTrue(scan.scanFilters().isEmpty())
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()?.scanMode)
        // Company id 0x1234 is stored as 0x34,0x12, and PluginCallback rebuilds those bytes ahead
        // of the payload.
        val heard = hear(byteArrayOf(5, -1, 0x34, 0x12, 1, 2))
        assertEquals(listOf("00:11:22:33:44:55", -60), listOf(heard["address"], heard["rssi"]))
        assertArrayEquals(byteArrayOf(0x34, 0x12, 1, 2), heard["data"] as ByteArray)
        // A flags-only record has no manufacturer data, so data is null.
        assertNull(hear(byteArrayOf(2, 1, 6))["data"])
        assertEquals("success null", send("stopScaning"))
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun advertising() = with(ExampleHost()) {
        start(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        // With Bluetooth off and BLE scanning not always available, the call fails with 5,
        // AdvertiseCallback's feature-unsupported code.
        assertEquals("error 5", send("startAdvertising", mapOf("mode" to 0, "data" to ByteArray(2))))
        start()
        // 40 bytes exceed the 31-byte advertisement limit; 1 is the data-too-large code.
        assertEquals("error 1", send("startAdvertising", mapOf("mode" to 0, "data" to ByteArray(40))))
        assertEquals("success null", send("startAdvertising", mapOf("mode" to 1, "data" to byteArrayOf(0x4C, 0, 1, 2))))
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // The first two bytes of data became company id 0x004C, leaving payload 1,2.
        assertArrayEquals(byteArrayOf(1, 2), advertiser.lastAdvertisingData.manufacturerSpecificData[0x004C])
        assertEquals("success null", send("stopAdvertising"))
        assertEquals(0, advertiser.advertisementRequestCount)
    }
}
