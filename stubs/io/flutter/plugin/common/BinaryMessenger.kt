// Stand-in for Flutter's Android embedding, which no registry here serves: links the Dart side
// and the Android side in process, by channel name.
package io.flutter.plugin.common

/**
 * Routes calls in process by channel name through two maps, whereas Flutter's is an interface
 * carrying encoded byte messages.
 */
class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val dartListeners = mutableMapOf<String, (MethodCall) -> Unit>()

    /** Hands a call from the Dart side to the handler set on [channel]. */
    fun invokeFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler != null) handler.onMethodCall(call, result) else result.notImplemented()
    }

    /** Sets where the calls that the Android side makes on [channel] arrive. */
    fun setDartListener(channel: String, listener: ((MethodCall) -> Unit)?) {
        if (listener == null) dartListeners.remove(channel) else dartListeners[channel] = listener
    }
}
