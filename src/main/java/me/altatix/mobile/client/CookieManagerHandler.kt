/*
 * Connects a Flutter method channel to the Android WebView cookie store. Flutter calls are
 * dispatched by method name; reads parse the WebView's cookie header string into maps, and writes
 * and deletes go through the store's asynchronous callbacks before the Flutter result is answered.
 * A cache keyed by domain and name is shared by the set, delete and polling paths, and
 * getAllCookies answers from it. After initialize, a coroutine polls two fixed domains every five
 * seconds and sends add or update events to Flutter. Call dispose when the channel is torn down,
 * which cancels that polling.
 */
package me.altatix.mobile.client

import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CookieManagerHandler(private val channel: MethodChannel) : MethodChannel.MethodCallHandler {
    private val cookieManager = CookieManager.getInstance()
    /**
     * SupervisorJob keeps one failed child, such as a notification, from cancelling the polling
     * loop; Main means both polling and channel calls run on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Keys are "domain:name" with the domain string exactly as given, so ".x.com" and "x.com" are
     * separate entries. Values are either the raw map sent by Flutter (setCookie) or a parsed map
     * (polling).
     */
    private val cookieCache = ConcurrentHashMap<String, Map<String, Any>>()

    companion object {
        private const val TAG = "CookieManagerHandler"
    }

    init {
        // WebView Cookie 설정
        cookieManager.setAcceptCookie(true)
    }

    /**
     * Missing required arguments answer INVALID_ARGUMENT without touching the store, and unknown
     * method names answer notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> initialize(result)
            "getCookies" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    getCookies(url, result)
                } else {
                    result.error("INVALID_ARGUMENT", "URL is required", null)
                }
            }
            "getCookie" -> {
                val url = call.argument<String>("url")
                val name = call.argument<String>("name")
                if (url != null && name != null) {
                    getCookie(url, name, result)
                } else {
                    result.error("INVALID_ARGUMENT", "URL and name are required", null)
                }
            }
            "setCookie" -> {
                // The whole argument map is kept as the cookie data, then cached and echoed to
                // Flutter unchanged.
                val cookieData = call.arguments as Map<String, Any>
                setCookie(cookieData, result)
            }
            "deleteCookie" -> {
                val url = call.argument<String>("url")
                val name = call.argument<String>("name")
                // Domain is optional, but without it the cache entry is not removed and no delete
                // event is sent.
                val domain = call.argument<String>("domain")
                if (url != null && name != null) {
                    deleteCookie(url, name, domain, result)
                } else {
                    result.error("INVALID_ARGUMENT", "URL and name are required", null)
                }
            }
            "deleteAllCookies" -> deleteAllCookies(result)
            "getAllCookies" -> getAllCookies(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Answers true once the polling coroutine has been launched; the first check happens five
     * seconds later.
     */
    private fun initialize(result: MethodChannel.Result) {
        try {
            // Cookie 변경 감지 시작 (주기적 폴링)
            startCookiePolling()
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize", e)
            result.error("INITIALIZATION_ERROR", e.message, null)
        }
    }

    private fun getCookies(url: String, result: MethodChannel.Result) {
        try {
            // The store returns a single "a=1; b=2" header string, or null when no cookies match;
            // null becomes an empty list.
            val cookieString = cookieManager.getCookie(url)
            val cookies = cookieString?.let { parseCookies(it, url) } ?: emptyList()
            result.success(cookies)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cookies", e)
            result.error("GET_COOKIES_ERROR", e.message, null)
        }
    }

    private fun getCookie(url: String, name: String, result: MethodChannel.Result) {
        try {
            val cookieString = cookieManager.getCookie(url)
            val cookie = cookieString?.let { 
                // Returns the first cookie with that name, or null to Flutter when it is absent.
                parseCookies(it, url).find { c -> c["name"] == name }
            }
            result.success(cookie)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get cookie", e)
            result.error("GET_COOKIE_ERROR", e.message, null)
        }
    }

    private fun setCookie(cookieData: Map<String, Any>, result: MethodChannel.Result) {
        try {
            // Name, value and domain are required: a missing or non-String value throws here and
            // is reported as SET_COOKIE_ERROR.
            val name = cookieData["name"] as String
            val value = cookieData["value"] as String
            val domain = cookieData["domain"] as String
            val path = cookieData["path"] as? String ?: "/"
            // A value that is not a Long yields null, so the cookie gets no Expires attribute and
            // is a session cookie.
            val expiresDate = cookieData["expiresDate"] as? Long
            val isSecure = cookieData["isSecure"] as? Boolean ?: false
            val isHttpOnly = cookieData["isHttpOnly"] as? Boolean ?: false
            val sameSite = cookieData["sameSite"] as? String

            // For domain "example.com", path "/app" and isSecure true, this gives the https
            // scheme, then "example.com/app", with no port.
            val url = buildUrl(domain, path, isSecure)
            val cookieString = buildCookieString(
                name, value, domain, path, expiresDate, 
                isSecure, isHttpOnly, sameSite
            )

            // The store reports success asynchronously, so the Flutter result is only answered
            // inside this callback; the cache and event update only on success.
            cookieManager.setCookie(url, cookieString) { success ->
                if (success) {
                    // 캐시에 추가
                    val key = "$domain:$name"
                    cookieCache[key] = cookieData
                    
                    // Flutter 측에 변경 알림
                    scope.launch {
                        channel.invokeMethod("onCookieAdded", cookieData)
                    }
                }
                result.success(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set cookie", e)
            result.error("SET_COOKIE_ERROR", e.message, null)
        }
    }

    private fun deleteCookie(
        url: String, 
        name: String, 
        domain: String?, 
        result: MethodChannel.Result
    ) {
        try {
            // Max-Age=0 으로 설정하여 쿠키 삭제
            // With a domain, Domain and the URL's path match what setCookie wrote, so its cookie is
            // expired and not a host-only one of the same name.
            val path = runCatching { URL(url).path }.getOrDefault("").ifEmpty { "/" }
            // For name "sid" and domain ".x.com" this yields "sid=; Max-Age=0; Domain=.x.com;
            // Path=/a/b"; without a domain it is just "sid=; Max-Age=0".
            val expiredCookie = "$name=; Max-Age=0" + (domain?.let { "; Domain=$it; Path=$path" } ?: "")
            cookieManager.setCookie(url, expiredCookie) { success ->
                if (success && domain != null) {
                    // 캐시에서 제거
                    val key = "$domain:$name"
                    cookieCache.remove(key)
                    
                    // Flutter 측에 변경 알림
                    scope.launch {
                        channel.invokeMethod("onCookieDeleted", 
                            mapOf("name" to name, "domain" to domain))
                    }
                }
                result.success(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete cookie", e)
            result.error("DELETE_COOKIE_ERROR", e.message, null)
        }
    }

    private fun deleteAllCookies(result: MethodChannel.Result) {
        try {
            // On success the whole cache is cleared, and Flutter gets one delete event with "*"
            // for both name and domain instead of one event per cookie.
            cookieManager.removeAllCookies { success ->
                if (success) {
                    // 캐시 클리어
                    cookieCache.clear()
                    
                    // Flutter 측에 변경 알림
                    scope.launch {
                        channel.invokeMethod("onCookieDeleted", 
                            mapOf("name" to "*", "domain" to "*"))
                    }
                }
                result.success(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete all cookies", e)
            result.error("DELETE_ALL_COOKIES_ERROR", e.message, null)
        }
    }

    private fun getAllCookies(result: MethodChannel.Result) {
        // Returns a snapshot of the cache, not of the WebView store, so it is empty until a set or
        // a poll has filled it.
        result.success(cookieCache.values.toList())
    }

    /**
     * The header string carries no attributes, so path is always "/" and both flags are false
     * whatever the real cookie has.
     */
    private fun parseCookies(cookieString: String, url: String): List<Map<String, Any>> {
        val cookies = mutableListOf<Map<String, Any>>()
        val domain = try {
            // The domain comes from the URL host; if parsing fails, the whole URL string is used
            // instead.
            URL(url).host
        } catch (e: Exception) {
            Log.w(TAG, "Invalid URL for cookie parsing: $url", e)
            url
        }
        
        cookieString.split(";").forEach { pair ->
            val parts = pair.trim().split("=", limit = 2)
            if (parts.size == 2) {
                cookies.add(mutableMapOf(
                    "name" to parts[0].trim(),
                    "value" to parts[1].trim(),
                    "domain" to domain,
                    "path" to "/",
                    "isSecure" to false,
                    "isHttpOnly" to false
                ))
            }
        }
        
        return cookies
    }

    private fun buildUrl(domain: String, path: String, isSecure: Boolean): String {
        val protocol = if (isSecure) "https" else "http"
        return "$protocol://$domain$path"
    }

    private fun buildCookieString(
        name: String,
        value: String,
        domain: String,
        path: String,
        expiresDate: Long?,
        isSecure: Boolean,
        isHttpOnly: Boolean,
        sameSite: String?
    ): String {
        val parts = mutableListOf<String>()
        // The name=value pair must come first, with the attributes after it, separated by "; ".
        parts.add("$name=$value")
        parts.add("Domain=$domain")
        parts.add("Path=$path")
        
        if (expiresDate != null) {
            val date = Date(expiresDate)
            // Dates use the RFC 1123 cookie format in GMT with US locale, so expiresDate 0 becomes
            // "Thu, 01 Jan 1970 00:00:00 GMT".
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            parts.add("Expires=${format.format(date)}")
        }
        
        if (isSecure) parts.add("Secure")
        if (isHttpOnly) parts.add("HttpOnly")
        
        // SameSite is added only on API 29 (Q) and above; on older versions it is silently
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && sameSite != null) {
            parts.add("SameSite=$sameSite")
        }
        
        return parts.joinToString("; ")
    }

    private fun startCookiePolling() {
        // 주기적으로 쿠키 변경 사항 확인
        scope.launch {
            // isActive turns false once dispose cancels the scope, and delay is also a
            // cancellation point, so the loop stops within one wait.
            while (isActive) {
                delay(5000) // 5초마다 확인
                checkForCookieChanges()
            }
        }
    }

    private fun checkForCookieChanges() {
        // 주요 도메인에 대해 쿠키 변경 확인
        val domains = listOf(".altatix.me", "altatix.me")
        
        domains.forEach { domain ->
            val url = "https://$domain"
            val currentCookieString = cookieManager.getCookie(url)
            
            if (currentCookieString != null) {
                val currentCookies = parseCookies(currentCookieString, url)
                
                // 변경된 쿠키 확인
                currentCookies.forEach { cookie ->
                    val key = "$domain:${cookie["name"]}"
                    val cachedCookie = cookieCache[key]
                    
                    // Only new names and changed values raise events. A cookie that disappears
                    // from the store stays in the cache and raises no event.
                    if (cachedCookie == null) {
                        // 새 쿠키
                        cookieCache[key] = cookie
                        scope.launch {
                            channel.invokeMethod("onCookieAdded", cookie)
                        }
                    } else if (cachedCookie["value"] != cookie["value"]) {
                        // 값이 변경된 쿠키
                        cookieCache[key] = cookie
                        scope.launch {
                            channel.invokeMethod("onCookieUpdated", cookie)
                        }
                    }
                }
            }
        }
    }

    fun dispose() {
        // Cancels polling and any pending notification coroutines; the handler's scope cannot be
        // restarted after this.
        scope.cancel()
    }
}
