/*
 * Stands in for the app's server: one MockWebServer, started on first use of Backend and shared by
 * the test classes. Dispatch strips the query and the /api/v1 prefix, records every request in
 * calls, and answers from routes or with a 404 naming the path. Tests replace single route entries
 * for a case, and reset puts back the default routes of a working free account. boot and session
 * build the JSON bodies the app parses; goOnline and runUntil set up the network and step the main
 * looper.
 */
package com.zenvato.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's backend in the tests: MockWebServer answering by path from [routes]. Started before
 * App exists (call [start] from @BeforeClass), and App finds it through the api.base setting.
 */
object Backend {
    private val server = MockWebServer()
    /**
     * Keyed by path without /api/v1 or query; concurrent because the server thread reads it while
     * tests write it.
     */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Appended on the server thread while tests read and clear it, so a copy-on-write list keeps
     * iteration from breaking.
     */
    val calls = CopyOnWriteArrayList<RecordedRequest>()
    val url: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // For example "/api/v1/app/connect?x=1" becomes "/app/connect".
                val path = request.path!!.substringBefore('?').removePrefix("/api/v1")
                // Recorded before the lookup, so 404s are counted too.
                calls += request
                return routes[path]?.invoke(request) ?: reply(404, """{"message":"no route $path"}""")
            }
        }
        server.start()
        // The base URL ends in /api/v1, which Api and the path stripping both rely on.
        url = server.url("/api/v1").toString()
        System.setProperty("api.base", url)
    }

    fun start() = reset()

    /** A signed-in free account with four servers and no notices, as most tests need. */
    fun reset() {
        routes.clear()
        calls.clear()
        routes["/auth/login"] = { reply(200, """{"token":"t1"}""") }
        routes["/auth/register"] = { reply(200, """{"token":"t1"}""") }
        routes["/auth/logout"] = { reply(200, "{}") }
        routes["/app/bootstrap"] = { reply(200, boot()) }
        routes["/app/notifications"] = { reply(200, """{"latest_id":0,"notifications":[]}""") }
        routes["/app/disconnect"] = { reply(200, "{}") }
    }

    fun reply(status: Int, body: String) = MockResponse().setResponseCode(status).setBody(body)

    /**
     * Matches the full path with prefix and ignores the query, so count("/app/connect") includes
     * every connect.
     */
    fun count(path: String) = calls.count { it.path!!.substringBefore('?') == "/api/v1$path" }

    /**
     * Servers 3 and 4 are locked unless premium, and plan name and premium_until follow the same
     * flag.
     */
    fun boot(
        premium: Boolean = false,
        minVersion: Int = 1,
        verify: Boolean = false,
        stealth: Boolean = true,
        announcement: String = "",
        enabled: Boolean = true,
    ) = """{"user":{"name":"Ann Lee","email":"ann@example.com","premium":$premium,
        "plan_name":"${if (premium) "Premium" else "Free"}","premium_until":"${if (premium) "2030-01-05T10:00:00Z" else ""}",
        "needs_verification":$verify},
        "limits":{"session_minutes":60,"sessions_per_day":3},
        "premium":{"url":"https://shop.example/buy","plans":[{"name":"Monthly","price":"$5","period":"per month"}]},
        "app":{"enabled":$enabled,"announcement":"$announcement","min_version":$minVersion,"latest_version":1,
        "download_url":"https://get.example/app","support_url":"https://help.example","privacy_url":"","terms_url":"",
        "stealth":$stealth},
        "servers":[
        {"id":1,"name":"DE Free 01","city":"Berlin","premium":false,"locked":false,"available":true,"load":20,"country_code":"DE","country":"Germany","stealth":true},
        {"id":2,"name":"NL Free 01","city":"Amsterdam","premium":false,"locked":false,"available":true,"load":60,"country_code":"NL","country":"Netherlands","stealth":false},
        {"id":3,"name":"US Premium 01","city":"New York","premium":true,"locked":${!premium},"available":true,"load":10,"country_code":"US","country":"United States","stealth":true},
        {"id":4,"name":"JP Premium 01","city":"Tokyo","premium":true,"locked":${!premium},"available":true,"load":30,"country_code":"JP","country":"Japan","stealth":false}]}"""

    /**
     * Only the chosen protocol's part is filled: config for WireGuard, the v2ray object for V2Ray,
     * null for the other; serverId changes the id but not the name.
     */
    fun session(protocol: String = "wireguard", seconds: Long = 3600, unlimited: Boolean = false, serverId: Int = 1) =
        """{"session":{"id":7,"server":{"id":$serverId,"name":"DE Free 01","country":"Germany","country_code":"DE"},
        "unlimited":$unlimited,"seconds_left":$seconds,"protocol":"$protocol",
        "config":${if (protocol == "wireguard") "\"$WG\"" else "null"},
        "v2ray":${if (protocol == "v2ray") """{"uuid":"u-1","host":"v.example","port":443,"path":"/vpn","sni":"v.example","cert_sha256":"ab"}""" else "null"}}}"""

    /**
     * Each "\\n" in the source is a literal backslash-n, which becomes a newline once the text is
     * embedded as a JSON string in session().
     */
    const val WG = "[Interface]\\nPrivateKey = a2V5\\nAddress = 10.66.0.2/32\\nDNS = 10.66.0.1\\n[Peer]\\nPublicKey = cHVi\\nEndpoint = de.example:51820\\nAllowedIPs = 0.0.0.0/0"
}

/** The host's part: the device has an internet-capable network. */
fun goOnline() {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Gives the active network the internet capability, which AppState's online check and Api
    // calls rely on.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Runs the main looper (and so AppState's coroutines and clock) until [done] or ~10 s pass. */
fun runUntil(done: () -> Boolean) {
    // Each round moves looper time 50 ms and sleeps 25 ms of real time so network threads can
    // finish; 400 rounds are about 20 s of looper time.
    repeat(400) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(25)
    }
    // Checks once more after the last round and throws IllegalStateException if the condition
    // still fails.
    check(done()) { "condition not reached" }
}
