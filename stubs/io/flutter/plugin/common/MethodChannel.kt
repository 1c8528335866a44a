// Stand-in for the Flutter engine's method channels.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val sent = ArrayList<MethodCall>()
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }

    /**
     * Only records the call in sent; Flutter's invokeMethod delivers it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) { messenger.sent += MethodCall(method, arguments) }

    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
