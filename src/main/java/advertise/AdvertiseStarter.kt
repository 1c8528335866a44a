package advertise

import ble.broadcast.AdvertiseStartCallback
import manager.BleManager

/** Answers once count sessions have started, or at the first failure. */
class AdvertiseStarter(val manager: BleManager, val count: Int, val callback: AdvertiseStartCallback) {
    var started = 0

    fun onStartSuccess() {
        if (++started == count) callback.onSuccess()
    }

    fun onStartFailure(errorCode: Int) {
        if (started >= 0) callback.onFailure(errorCode)
        // Going negative stops later successes from reaching count and keeps a second failure from
        // answering again.
        started = -count
    }
}
