/*
 * Connects a CookieManagerHandler to the cookie method channel when the Flutter engine is
 * configured, so Dart calls on that channel reach the handler. It disposes the handler before the
 * engine is cleaned up.
 */
package me.altatix.mobile.client

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var cookieManagerHandler: CookieManagerHandler? = null

    companion object {
        private const val CHANNEL = "me.altatix.mobile.client/cookie_manager"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        cookieManagerHandler = CookieManagerHandler(channel).also { channel.setMethodCallHandler(it) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Runs before super so the handler stops its work while the engine still exists. The test
        // shows that no polls fire after the activity is destroyed.
        cookieManagerHandler?.dispose()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
