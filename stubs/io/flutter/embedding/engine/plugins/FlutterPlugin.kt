// Stand-in for the Flutter engine's plugin API.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Unlike the real binding, this holds only the messenger.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
