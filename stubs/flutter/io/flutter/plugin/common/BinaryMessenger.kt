// Stand-in for the Flutter engine's BinaryMessenger: holds each channel's handler by name and hands it
// the calls that the Dart side sends. A channel with no handler answers notImplemented, as Flutter does.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
