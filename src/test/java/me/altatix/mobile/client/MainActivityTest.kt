/*
 * Starts MainActivity under Robolectric and plays the Dart side through the stub messenger. It
 * checks the handler's replies, the cookie store, and the calls sent back to Dart. call sends one
 * request and runs the main looper, and idleFor moves the simulated clock to fire timed polls.
 * Every call the handler makes on the channel lands in events, so a test clears that list before
 * the step it checks.
 */
package me.altatix.mobile.client

import android.os.Looper
import android.webkit.CookieManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the cookie channel against the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so configureFlutterEngine has already set the channel
     * handler by the time the next field reads the messenger.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * Tests write to this store directly to stand for cookies set outside the handler.
     */
    private val store = CookieManager.getInstance()
    private val events = mutableListOf<Pair<String, Any?>>()

    init {
        // Init runs after the field initializers, so messenger already exists here. It records the
        // method name and arguments of every call the handler sends on the channel.
        messenger.setDartListener(CHANNEL) { events.add(it.method to it.arguments) }
    }

    companion object {
        private const val CHANNEL = "me.altatix.mobile.client/cookie_manager"
        /**
         * This map holds no path or flags, so events and getAllCookies that equal COOKIE show the
         * handler echoes setCookie arguments as given.
         */
        private val COOKIE = mapOf("name" to "a", "value" to "1", "domain" to "example.com")
    }

    /** Sends a call from Dart, lets the main looper run, and returns the reply. */
    private fun call(method: String, arguments: Any? = null): Any? {
        // The sentinel makes a missing reply fail visibly, since null is itself a valid reply.
        var reply: Any? = "no reply"
        messenger.invokeFromDart(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Only the error code is kept, so tests compare against codes such as
            // INVALID_ARGUMENT.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Runs everything posted to the main looper, so replies sent later from there are caught
        // before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /**
     * Builds the map expected for a cookie read back from the store: path "/" and both flags
     * false.
     */
    private fun parsed(name: String, value: String, domain: String) = mapOf(
        "name" to name, "value" to value, "domain" to domain,
        "path" to "/", "isSecure" to false, "isHttpOnly" to false
    )

    @Test
    fun initializePollsEveryFiveSecondsForNewAndChangedCookies() {
        store.setCookie("https://altatix.me", "s=1")
        assertEquals(true, call("initialize"))
        // At 4999 ms nothing has fired; the next 1 ms reaches 5000 and the first poll reports the
        // cookie seeded before initialize.
        idleFor(4999)
        assertEquals(emptyList<Any>(), events)

        idleFor(1)
        // One cookie set on altatix.me is reported twice, under ".altatix.me" and then
        // "altatix.me".
        assertEquals(listOf(
            "onCookieAdded" to parsed("s", "1", ".altatix.me"),
            "onCookieAdded" to parsed("s", "1", "altatix.me")
        ), events)

        // An unchanged store over the next full period sends nothing.
        events.clear()
        idleFor(5000)
        assertEquals(emptyList<Any>(), events)

        // The same name with a new value gives onCookieUpdated for both domain forms.
        store.setCookie("https://altatix.me", "s=2")
        idleFor(5000)
        assertEquals(listOf(
            "onCookieUpdated" to parsed("s", "2", ".altatix.me"),
            "onCookieUpdated" to parsed("s", "2", "altatix.me")
        ), events)
    }

    @Test
    fun getCookiesParsesTheStoreKeepingEqualsInValues() {
        store.setCookie("https://example.com", "a=1")
        // The value keeps everything after the first '=': name b, value x=y.
        store.setCookie("https://example.com", "b=x=y")
        assertEquals(
            listOf(parsed("a", "1", "example.com"), parsed("b", "x=y", "example.com")),
            call("getCookies", mapOf("url" to "https://example.com/page"))
        )
        // A host with no cookies gives an empty list, not null or an error.
        assertEquals(emptyList<Any>(), call("getCookies", mapOf("url" to "https://other.com")))
    }

    @Test
    fun getCookieFindsOneByName() {
        store.setCookie("https://example.com", "a=1")
        store.setCookie("https://example.com", "b=2")
        val url = "https://example.com"
        assertEquals(parsed("b", "2", "example.com"), call("getCookie", mapOf("url" to url, "name" to "b")))
        // An unknown name, or a known name under another host, both give a null success.
        assertEquals(null, call("getCookie", mapOf("url" to url, "name" to "c")))
        assertEquals(null, call("getCookie", mapOf("url" to "https://other.com", "name" to "b")))
    }

    @Test
    fun setCookieStoresAndTellsDart() {
        assertEquals(true, call("setCookie", COOKIE))
        // The cookie is readable over http because no isSecure flag was sent.
        assertEquals("a=1", store.getCookie("http://example.com"))
        assertEquals(listOf("onCookieAdded" to COOKIE), events)
    }

    @Test
    fun setCookieHonoursSecureAndPastExpiry() {
        assertEquals(true, call("setCookie", COOKIE + ("isSecure" to true)))
        assertEquals(null, store.getCookie("http://example.com"))
        assertEquals("a=1", store.getCookie("https://example.com"))

        // An expiresDate of 0 is already past, so "old" is not kept and the store still holds only
        // a=1.
        assertEquals(true, call("setCookie", COOKIE + ("name" to "old") + ("expiresDate" to 0L)))
        assertEquals("a=1", store.getCookie("https://example.com"))
    }

    @Test
    fun deleteCookieExpiresItAndTellsDartOnlyWithADomain() {
        call("setCookie", COOKIE)
        events.clear()
        // Without a domain the call still returns true, but it sends no event and leaves the
        // cached cookie listed.
        assertEquals(true, call("deleteCookie", mapOf("url" to "http://example.com", "name" to "a")))
        assertEquals(emptyList<Any>(), events)
        assertEquals(listOf(COOKIE), call("getAllCookies"))

        val deleted = mapOf("url" to "http://example.com", "name" to "a", "domain" to "example.com")
        // With a domain, Dart is told the name and domain only, and the cached cookie is gone.
        assertEquals(true, call("deleteCookie", deleted))
        assertEquals(listOf("onCookieDeleted" to mapOf("name" to "a", "domain" to "example.com")), events)
        assertEquals(emptyList<Any>(), call("getAllCookies"))
    }

    @Test
    fun deleteAllCookiesEmptiesStoreAndCache() {
        call("setCookie", COOKIE)
        events.clear()
        assertEquals(true, call("deleteAllCookies"))
        assertEquals(null, store.getCookie("http://example.com"))
        assertEquals(emptyList<Any>(), call("getAllCookies"))
        // A name and domain of "*" tell Dart that everything was deleted.
        assertEquals(listOf("onCookieDeleted" to mapOf("name" to "*", "domain" to "*")), events)
    }

    @Test
    fun getAllCookiesAnswersFromTheCacheNotTheStore() {
        call("setCookie", COOKIE)
        // This cookie bypasses the handler, so getAllCookies does not list it.
        store.setCookie("https://other.com", "b=2")
        assertEquals(listOf(COOKIE), call("getAllCookies"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("getCookieCount"))
    }

    @Test
    fun missingArgumentsAreErrorsAndTellDartNothing() {
        // A missing url or name gives INVALID_ARGUMENT. A setCookie without a domain gives
        // SET_COOKIE_ERROR instead. None of these send any event.
        assertEquals("INVALID_ARGUMENT", call("getCookies", emptyMap<String, Any>()))
        assertEquals("INVALID_ARGUMENT", call("getCookie", mapOf("url" to "https://example.com")))
        assertEquals("INVALID_ARGUMENT", call("deleteCookie", mapOf("name" to "a")))
        assertEquals("SET_COOKIE_ERROR", call("setCookie", COOKIE - "domain"))
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun destroyingTheActivityStopsPolling() {
        call("initialize")
        store.setCookie("https://altatix.me", "s=1")
        // Destroying reaches cleanUpFlutterEngine and so dispose. 10000 ms would cover two polls,
        // yet none fires.
        controller.pause().stop().destroy()
        idleFor(10000)
        assertEquals(emptyList<Any>(), events)
    }
}
