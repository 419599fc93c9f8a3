// Stand-in for Flutter's Android embedding, which no registry here serves: a call from Dart.
package io.flutter.plugin.common

/**
 * Pairs a method name with its arguments.
 */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}
