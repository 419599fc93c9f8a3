// Stand-in for Flutter's Android embedding, which no registry here serves: a named channel
// between the Dart side and the Android side.
package io.flutter.plugin.common

/**
 * invokeMethod calls the Dart listener directly on the calling thread, whereas Flutter's encodes
 * the call and posts it to Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
    }
}
