/*
 * Checks AppState's rules directly, without UI, through a real Prefs, an Api pointed at
 * Backend.url, and a real VpnController. state() builds an AppState whose online check reads the
 * test's flag, puts it in front, refreshes and waits for the bootstrap. Tests then swap Backend
 * routes, step the main looper with runUntil and idle, and assert on the connect bodies gathered
 * by connects(), on state fields and on Prefs. tunnels() answers each connect according to the
 * requested protocol and can break WireGuard or V2Ray, which drives the fallback paths.
 */
package com.zenvato.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvato.app.data.Api
import com.zenvato.app.data.Prefs
import com.zenvato.app.vpn.VpnController
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on, through AppState with a real Prefs, Api and VpnController. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var prefs: Prefs
    /**
     * Volatile because AppState reads it off the test thread, and one serverErrors case flips it
     * from inside a route.
     */
    @Volatile private var online = true

    companion object {
        @JvmStatic @BeforeClass
        fun backend() = Backend.start()
    }

    @Before
    fun setUp() {
        Backend.reset()
        prefs = Prefs(context)
        // A stored token makes the Api lambda send one and lets refresh load an account.
        prefs.token = "t1"
    }

    private fun state(boot: String = Backend.boot()): AppState {
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, boot) }
        // The token lambda reads Prefs on every request, so a token cleared by a 401 takes effect
        // at once.
        val s = AppState(prefs, Api(Backend.url) { prefs.token }, VpnController(context)) { online }
        // In front, so loadNotices asks the server; one test turns this off to show it then asks
        // nothing.
        s.foreground = true
        s.refresh()
        runUntil { s.boot != null }
        return s
    }

    /**
     * Reading a request body consumes its buffer; clone lets the route and repeated connects()
     * calls each read it whole.
     */
    private fun connects() = Backend.calls.filter { it.path!!.endsWith("/app/connect") }.map { JSONObject(it.body.clone().readUtf8()) }

    /** WireGuard answers with a config that lacks its endpoint (a blocked network) unless [wgWorks]. */
    private fun tunnels(wgWorks: Boolean = false, v2rayWorks: Boolean = true) {
        // Removing the Endpoint line, or blanking the V2Ray host, leaves a session the tunnel
        // cannot use, so AppState sees a failed attempt and not a server error.
        Backend.routes["/app/connect"] = { r: RecordedRequest ->
            val protocol = JSONObject(r.body.clone().readUtf8()).getString("protocol")
            var body = Backend.session(protocol)
            if (protocol == "wireguard" && !wgWorks) body = body.replace("Endpoint = de.example:51820", "")
            if (protocol == "v2ray" && !v2rayWorks) body = body.replace("\"host\":\"v.example\"", "\"host\":\"\"")
            Backend.reply(200, body)
        }
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun autoFallsBackToV2rayOnTheSameServerAndRemembersItThenWireGuardClearsIt() {
        val s = state()
        tunnels()
        s.connect()
        runUntil { s.conn == Conn.Connected }
        assertEquals(listOf("wireguard", "v2ray"), connects().map { it.getString("protocol") })
        // Auto mode first tries WireGuard with no server_id, then retries V2Ray on server 1, the
        // server the first session named.
        assertFalse(connects()[0].has("server_id"))
        assertEquals(1, connects()[1].getInt("server_id"))
        // A working fallback sets stealthFirstUntil in the future, so the next connect starts with
        // V2Ray.
        assertTrue(prefs.stealthFirstUntil > System.currentTimeMillis())

        s.disconnect()
        runUntil { s.conn == Conn.Disconnected }
        // Cleared so connects() sees only the second attempt.
        Backend.calls.clear()
        tunnels(wgWorks = true, v2rayWorks = false)
        s.connect()
        runUntil { s.conn == Conn.Connected }
        assertEquals(listOf("v2ray", "wireguard"), connects().map { it.getString("protocol") })
        // When WireGuard wins after V2Ray fails, the stealth-first window is reset to 0.
        assertEquals(0, prefs.stealthFirstUntil)
    }

    @Test
    fun aPinnedTransportIsPremiumOnlyAndDoesNotFallBack() {
        prefs.protocolChoice = "v2ray"
        val free = state()
        tunnels(wgWorks = true)
        // A free account's pinned choice is ignored, so only WireGuard is tried.
        free.connect()
        runUntil { free.conn == Conn.Connected }
        assertEquals(listOf("wireguard"), connects().map { it.getString("protocol") })

        Backend.calls.clear()
        val premium = state(Backend.boot(premium = true))
        tunnels(wgWorks = true, v2rayWorks = false)
        premium.connect()
        runUntil { premium.conn == Conn.Disconnected && premium.notice != null }
        // A premium account's pinned V2Ray that fails tries nothing else and ends with the
        // no-answer notice.
        assertEquals(listOf("v2ray"), connects().map { it.getString("protocol") })
        assertEquals("The VPN server did not answer. Please try again, or choose another location.", premium.notice)
    }

    @Test
    fun serverErrorsStopTheFallback() {
        val s = state()
        val cases = listOf(
            { MockResponse().setResponseCode(429).setBody("""{"error":"Daily limit reached"}""") },
            { MockResponse().setResponseCode(402).setBody("""{"error":"Premium only","code":"premium_required"}""") },
            // The network drops while connecting.
            { online = false; MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) },
            { MockResponse().setResponseCode(401).setBody("{}") },
        )
        // Each case sets the route and restores online before connecting; case 2 drops it from
        // inside the route, mid-request.
        for ((i, reply) in cases.withIndex()) {
            Backend.calls.clear()
            Backend.routes["/app/connect"] = { reply() }
            online = true
            s.connect()
            // Also needs a recorded call, so the Disconnected state from before connect cannot
            // satisfy the wait.
            runUntil { s.conn == Conn.Disconnected && Backend.count("/app/connect") > 0 }
            // Eight seconds of looper time would give any fallback the chance to run; distinct()
            // allows repeats of WireGuard but no other protocol.
            idle(8)
            assertEquals("case $i", listOf("wireguard"), connects().map { it.getString("protocol") }.distinct())
            if (i == 0) assertEquals("Daily limit reached", s.notice)
            if (i == 2) assertEquals("You're offline. Turn on Wi-Fi or mobile data, then try again.", s.notice)
        }
        // 401 forgets the account; the earlier ones left their traces.
        assertFalse(s.signedIn)
        // The 402 with premium_required left premiumNeeded set even after the later 401 signed
        // out.
        assertTrue(s.premiumNeeded)
    }

    @Test
    fun connectOfflineAsksNothingAndASlowServerTimesOut() {
        val s = state()
        online = false
        s.connect()
        // Asserted right after connect with no waiting, so the offline check runs before any
        // request.
        assertEquals("You're offline. Turn on Wi-Fi or mobile data, then try again.", s.notice)
        assertEquals(Conn.Disconnected, s.conn)
        assertEquals(0, Backend.count("/app/connect"))

        online = true
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session()).setHeadersDelay(2, TimeUnit.SECONDS) }
        s.connect()
        // 71 s of looper time carries the connect past its timeout while the 2 s delayed reply is
        // still pending.
        idle(71)
        // The timeout lands once the blocking call under it returns.
        runUntil { s.conn == Conn.Disconnected }
        assertEquals("Connecting took too long. Please try again.", s.notice)
    }

    @Test
    fun anUnlimitedSessionReconnectsAndARevokedTunnelGoesIdleQuietly() {
        val s = state(Backend.boot(premium = true))
        Backend.routes["/app/connect"] = {
            Backend.reply(200, Backend.session(seconds = if (Backend.count("/app/connect") == 1) 1 else 3600, unlimited = true))
        }
        s.connect()
        runUntil { Backend.count("/app/connect") == 2 && s.conn == Conn.Connected }
        assertFalse(s.sessionEnded)

        // After the revoke the tunnel is down; within 2 s the state must go idle with no sheet and
        // no disconnect call.
        tunnel.Device.revoke()
        idle(2)
        assertEquals(Conn.Disconnected, s.conn)
        assertFalse(s.sessionEnded)
        assertEquals(0, Backend.count("/app/disconnect"))
    }

    @Test
    fun choosingAServerRestartsALiveConnectionAndRefreshHealsALockedChoice() {
        val s = state()
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session()) }
        s.connect()
        runUntil { s.conn == Conn.Connected }
        // Choosing a server while connected reconnects to it, sending a second connect with
        // server_id 2 and no disconnect.
        s.chooseServer(2)
        runUntil { Backend.count("/app/connect") == 2 && s.conn == Conn.Connected }
        assertEquals(2, connects()[1].getInt("server_id"))
        assertEquals(0, Backend.count("/app/disconnect"))

        // Server 3 is locked for a free account, so a fresh state clears the stored choice.
        prefs.serverId = 3
        val healed = state()
        assertNull(healed.selectedServerId)
        assertNull(prefs.serverId)
    }

    @Test
    fun noticesCountUnreadAnnounceOnlyWhatIsNewAndNeverUnread() {
        // Builds a feed with latest_id set to the largest id given.
        val feed = { ids: List<Int> ->
            Backend.routes["/app/notifications"] = {
                Backend.reply(200, """{"latest_id":${ids.max()},"notifications":[${ids.joinToString(",") {
                    """{"id":$it,"title":"N$it","body":"","action":"none","link":"","sent_at":""}"""
                }}]}""")
            }
        }
        val s = state()
        feed(listOf(3, 2))
        s.loadNotices()
        runUntil { s.notices.isNotEmpty() }
        // Two unread because seenNoticeId starts at 0; with announcedNoticeId still at its -1
        // default nothing is announced, only id 3 recorded.
        assertEquals(2, s.unread)
        assertNull(s.banner)   // a fresh install announces none of the backlog
        assertEquals(3, prefs.announcedNoticeId)

        feed(listOf(5, 4, 3, 2))
        s.loadNotices()
        runUntil { s.notices.size == 4 }
        // Of the new ids 4 and 5, only the newest becomes the banner.
        assertEquals(5L, s.banner?.id)
        assertEquals(5, prefs.announcedNoticeId)

        s.foreground = false
        Backend.calls.clear()
        s.loadNotices()
        idle(1)
        assertEquals(0, Backend.count("/app/notifications"))

        // A seen id above the feed's latest (9 against 5) must not be lowered by marking read.
        prefs.seenNoticeId = 9
        s.markNoticesRead()
        assertEquals(9, prefs.seenNoticeId)
        assertEquals(0, s.unread)
    }

    @Test
    fun aSecondResendGetsTheAlreadySentWording() {
        val s = state()
        Backend.routes["/auth/email/resend"] = { Backend.reply(429, """{"message":"Slow down"}""") }
        s.resendVerification()
        // verifyMail holds "sending" while the request is out, so the wait ends on the server's
        // answer.
        runUntil { s.verifyMail != "sending" }
        // A 429 maps to the already-sent wording, not the server's own message.
        assertEquals("We already sent it. Please check your inbox and spam folder, or try again in a few minutes.", s.verifyMail)
    }

    @Test
    fun prefsStartWithTheirDefaults() {
        val p = Prefs(context)
        p.token = null
        assertNull(p.token)
        assertNull(p.serverId)
        // Storing 0 reads back as null, so 0 is no valid server id.
        p.serverId = 0
        assertNull(p.serverId)
        assertFalse(p.autoConnect)
        assertEquals(0, p.seenNoticeId)
        assertEquals(-1, p.announcedNoticeId)
        assertEquals("auto", p.protocolChoice)
        assertEquals(0, p.stealthFirstUntil)
        // Two Prefs instances report the same device id.
        assertEquals(p.deviceId, Prefs(context).deviceId)
    }
}
