package com.zenvato.app

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvato.app.data.Api
import com.zenvato.app.data.ApiException
import com.zenvato.app.data.AppInfo
import com.zenvato.app.data.Bootstrap
import com.zenvato.app.data.Notice
import com.zenvato.app.data.PlanItem
import com.zenvato.app.data.Prefs
import com.zenvato.app.data.ServerItem
import com.zenvato.app.data.Session
import com.zenvato.app.data.UserInfo
import com.zenvato.app.vpn.VpnController
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class AppState(
    private val prefs: Prefs,
    private val api: Api,
    private val vpn: VpnController,
    /** Whether the device has a usable internet connection. Defaults to online. */
    private val online: () -> Boolean = { true },
) {
    // SupervisorJob keeps one failed launch from cancelling the others. Main.immediate means state
    // writes run on the main thread, with no extra dispatch when already there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var sessionTicker: Job? = null
    private var sessionDeadline = 0L
    private var sessionStartedAt = 0L
    private var connectJob: Job? = null
    // Set by [demo]; turns off refreshing, notice loading and connecting.
    private var demo = false
    // Whether the app is in the foreground; notices are only loaded and announced then.
    var foreground = false

    // ---- public observable state (Compose snapshot-backed) -----------------
    var signedIn by mutableStateOf(prefs.token != null)
        private set

    /** Account, server and app data once loaded, else null */
    var boot by mutableStateOf<Bootstrap?>(null)
        private set

    var loading by mutableStateOf(false)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    var authBusy by mutableStateOf(false)
        private set
    var authError by mutableStateOf<String?>(null)

    var conn by mutableStateOf(Conn.Disconnected)
        private set
    var session by mutableStateOf<Session?>(null)
        private set
    var secondsLeft by mutableStateOf(0L)
        private set
    var secondsConnected by mutableStateOf(0L)
        private set
    var received by mutableStateOf(0L)
        private set
    var sent by mutableStateOf(0L)
        private set

    /** Preferred server id, persisted so it survives restarts. null = best for you. */
    var selectedServerId by mutableStateOf<Int?>(prefs.serverId)
        private set
    var autoConnect by mutableStateOf(prefs.autoConnect)
        private set
    /** How the app connects: "auto" (try the fast tunnel first, fall back to the
     *  stealth connection), or a pinned "wireguard" / "v2ray". Only Premium can
     *  change this; free users are always "auto". */
    var protocolChoice by mutableStateOf(prefs.protocolChoice)
        private set
    /** Which transport the current connection attempt is trying. */
    var connectingVia by mutableStateOf("wireguard")
        private set
    var notice by mutableStateOf<String?>(null)
    var sessionEnded by mutableStateOf(false)
    var premiumNeeded by mutableStateOf(false)
    var justUpgraded by mutableStateOf(false)

    var openNotices by mutableStateOf(false)

    // ---- support notices ----------------------------------------------------
    var notices by mutableStateOf<List<Notice>>(emptyList())
        private set

    /** Number of notices newer than the last one read. */
    var unread by mutableStateOf(0)
        private set

    /** A fresh support notice surfaced as a popup banner. */
    var banner by mutableStateOf<Notice?>(null)

    val isPremium: Boolean
        get() = boot?.user?.premium == true

    val selectedServer: ServerItem?
        get() = boot?.servers?.firstOrNull { it.id == selectedServerId }

    // ---- auth ---------------------------------------------------------------
    fun signIn(email: String, password: String) = authenticate { api.login(email.trim(), password) }
    fun signUp(name: String, email: String, password: String) =
        authenticate { api.register(name.trim(), email.trim(), password) }

    private fun authenticate(call: () -> String) {
        // Ignores repeat taps while a sign-in or sign-up is in flight.
        if (authBusy) return
        authBusy = true
        authError = null
        scope.launch {
            try {
                val token = withContext(Dispatchers.IO) { call() }
                prefs.token = token
                signedIn = true
                refresh()
            } catch (e: ApiException) {
                // Only this exact 422 reply gets the friendlier wording. Other API errors show the
                // server's message as it is.
                authError = if (e.status == 422 && e.message == "Invalid credentials")
                    "The email or password is not correct."
                else e.message
            } finally {
                authBusy = false
            }
        }
    }

    fun signOut() {
        scope.launch {
            // Stop the tunnel before letting go of the token.
            if (conn != Conn.Disconnected) stop(tellServer = true)
            try {
                // Logout is bounded to 4 seconds and its failures are ignored. Local sign-out
                // through forget() always happens.
                withTimeoutOrNull(4000) {
                    withContext(Dispatchers.IO) { api.logout() }
                }
            } catch (_: Exception) {
            }
            forget()
        }
    }

    private fun forget() {
        prefs.token = null
        boot = null
        signedIn = false
        notices = emptyList()
        unread = 0
        banner = null
        loadError = null
    }

    // ---- data ---------------------------------------------------------------
    fun refresh() {
        if (!signedIn || demo) return
        scope.launch {
            try {
                // The spinner shows only on the first load. Later refreshes keep the old data
                // visible until the new data arrives.
                if (boot == null) loading = true
                val wasPremium = boot?.user?.premium
                val data = withContext(Dispatchers.IO) { api.bootstrap() }
                boot = data
                loadError = null
                // The preferred server is gone or locked now (downgrade) — heal it.
                if (selectedServerId != null && data.servers.none { it.id == selectedServerId && !it.locked })
                    chooseServer(null, reconnect = false)
                // Premium unlocks mid-session. Re-issue the config at the new
                // limits — no wait for the next connect.
                if (wasPremium == false && data.user.premium) {
                    justUpgraded = true
                    if (conn == Conn.Connected) {
                        val s = session
                        // Unlimited sessions are already at the premium limits, so they are left
                        // alone.
                        if (s != null && !s.unlimited) {
                            stop(false)
                            connect()
                        }
                    }
                }
            } catch (e: ApiException) {
                // A 401 means the token is no longer valid. Drop any tunnel, then clear the
                // account. Other errors are shown only when there is no data yet to keep on
                // screen.
                if (e.status == 401) { if (conn != Conn.Disconnected) stop(false); forget() }
                else if (boot == null) loadError = e.message
            } finally {
                loading = false
            }
        }
    }

    /**
     * Loads the notice feed. Separate from [refresh] so the unread counter can
     * be kept fresh while the app runs, without re-fetching server stock/info.
     * Best-effort: a failure here must never disturb the rest of the app.
     *
     * While the app is in the foreground, the first notice newer than the last
     * announced one is presented as a popup banner.
     */
    fun loadNotices() {
        if (!signedIn || demo || !foreground) return
        scope.launch {
            try {
                val (latest, list) = withContext(Dispatchers.IO) { api.notifications(0) }
                notices = list
                // Unread counts every loaded notice newer than the last one marked read, not just
                // the newest one.
                unread = list.count { it.id > prefs.seenNoticeId }
                val known = prefs.announcedNoticeId
                // An announcedNoticeId below 0 means nothing has been announced yet. A fresh
                // install shows no banner for the existing backlog and only records the latest id.
                if (known >= 0 && foreground) {
                    val next = list.firstOrNull { it.id > known }
                    if (next != null) banner = next
                }
                // Marking a notice known must be deliberate. A fresh install may
                // load first while backgrounded; treating that as acknowledgement
                // would hide a support message before the user had seen it.
                if (latest > known && (foreground || known < 0)) prefs.announcedNoticeId = latest
            } catch (_: Exception) {
                // Non-critical — the inbox simply keeps its previous state.
            }
        }
    }

    val lastSeenNotice: Long
        get() = prefs.seenNoticeId

    /** Marks every loaded notice as read and clears the counter. */
    fun markNoticesRead() {
        val newest = notices.maxOfOrNull { it.id }
        // seenNoticeId only ever moves forward, so marking an older or empty list read never
        // brings back notices that were already read.
        if (newest != null && newest > prefs.seenNoticeId) prefs.seenNoticeId = newest
        unread = 0
    }

    // email verification reminder: "sending", "sent" or an error message
    var verifyMail by mutableStateOf<String?>(null)
        private set

    fun resendVerification() {
        if (verifyMail == "sending") return
        verifyMail = "sending"
        scope.launch {
            try {
                withContext(Dispatchers.IO) { api.resendVerification() }
                verifyMail = "sent"
            } catch (e: ApiException) {
                verifyMail =
                    if (e.status == 429) "We already sent it. Please check your inbox and spam folder, or try again in a few minutes."
                    else e.message
            }
            // Refreshing afterwards picks up any verification state the server now reports.
            refresh()
        }
    }

    // ---- connection ---------------------------------------------------------
    fun connect() {
        if (conn != Conn.Disconnected || demo) return
        sessionEnded = false
        // Failing fast when offline avoids a 70-second wait that could only time out.
        if (!online()) {
            notice = OFFLINE_NOTICE
            return
        }
        notice = null
        conn = Conn.Connecting
        connectJob = scope.launch {
            try {
                // This covers every transport attempt together. Each answers() wait lasts 7 or 12
                // seconds, on top of the API calls.
                val data = withTimeout(70_000) { open() }
                session = data
                received = 0; sent = 0; secondsConnected = 0
                secondsLeft = data.secondsLeft
                // Anchored to the monotonic boot clock so wall-clock / timezone
                // changes can't jump the session limit.
                sessionStartedAt = SystemClock.elapsedRealtime()
                // The deadline is in elapsedRealtime milliseconds. For example, 6130 seconds left
                // gives a deadline 6,130,000 ms after sessionStartedAt.
                sessionDeadline = sessionStartedAt + data.secondsLeft * 1000
                conn = Conn.Connected
                startTicker()
            } catch (e: TimeoutCancellationException) {
                // Never leave a late link running while the app displays the
                // idle connect screen.
                vpn.disconnect()
                conn = Conn.Disconnected
                notice = if (online()) "Connecting took too long. Please try again."
                    else OFFLINE_NOTICE
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                vpn.disconnect()      // never leave a connection up after a failed connect
                conn = Conn.Disconnected
                if (e.status == 401) forget()
                else if (e.code == "premium_required") premiumNeeded = true
                else if (e.code == "network" && !online()) notice = OFFLINE_NOTICE
                else notice = e.message
            } catch (_: Exception) {
                vpn.disconnect()      // local VPN setup failed
                conn = Conn.Disconnected
                notice = "The VPN could not start on this device. Please try again."
            }
        }
    }

    /**
     * Opens a tunnel session and makes sure the remote answers — otherwise
     * "Connected" would just be a WireGuard handshake sent into the void.
     *
     * Two transports, tried in the order from [protocolOrder]:
     *   1. WireGuard — fastest, used whenever it's reachable.
     *   2. The stealth connection (v2ray) — the fallback for networks that
     *      block the WireGuard handshake.
     *
     * Whichever fails is discarded before the next is tried, and the successful
     * transport is remembered for the next cycle ([Prefs.stealthFirstUntil]).
     */
    private suspend fun open(): Session {
        val candidates = protocolOrder()
        var serverId = selectedServerId
        var lastError: ApiException? = null
        candidates.forEachIndexed { index, via ->
            val last = index == candidates.lastIndex
            try {
                connectingVia = via
                val data = withContext(Dispatchers.IO) { api.connect(serverId, prefs.deviceId, via) }
                if (data.protocol == "v2ray") {
                    val link = data.v2ray
                        ?: throw ApiException(0, "error", "The server did not return a connection. Please try again.")
                    vpn.connectV2ray(link)
                } else {
                    val config = data.config
                        ?: throw ApiException(0, "error", "The server did not return a connection. Please try again.")
                    vpn.connect(config)
                }
                // Drop pooled connections opened before the tunnel came up.
                api.resetConnections()
                // The last candidate gets a longer wait.
                if (vpn.answers(if (last) 12_000 else 7_000)) {
                    // Remember where this network wanted to start.
                    if (candidates.size > 1 && protocolChoice == "auto") {
                        // Stealth goes first for 6 hours (6 * 3,600,000 = 21,600,000 ms) only when
                        // v2ray succeeded after an earlier candidate failed. A WireGuard success
                        // clears the preference, and a first-try v2ray success leaves it as it
                        // was.
                        prefs.stealthFirstUntil =
                            if (via == "v2ray" && index > 0) System.currentTimeMillis() + 6 * 3600_000
                            else if (via == "wireguard") 0
                            else prefs.stealthFirstUntil
                    }
                    return data
                }
                // The handshake went nowhere. Tear it down and drop the pooled sockets before
                // trying the next transport, so nothing is routed into a dead tunnel.
                vpn.disconnect()
                api.resetConnections()
                // With no server chosen, keep the next transport on the same
                // stealth-capable server that was just assigned.
                if (serverId == null && boot?.servers?.any { it.id == data.serverId && it.stealth } == true)
                    serverId = data.serverId
                val reason = if (online()) "The VPN server did not answer. Please try again, or choose another location."
                    else OFFLINE_NOTICE
                lastError = ApiException(0, "tunnel", reason)
            } catch (e: ApiException) {
                vpn.disconnect()
                lastError = e
                // These errors will be the same whichever transport asks.
                if (last || e.status == 401 || e.status == 402 || e.status == 429 ||
                    e.status == 426 || e.code == "network")
                    throw e
            }
        }
        // Each failed candidate either rethrows or sets lastError, so this default is reached only
        // if nothing was recorded.
        throw lastError ?: ApiException(0, "tunnel", "The VPN server did not answer. Please try again.")
    }

    /**
     * The transports to attempt, in order.
     *
     * Only WireGuard, unless the app advertises stealth and the chosen server
     * (or, with none chosen, some unlocked server) supports it.
     */
    private fun protocolOrder(): List<String> {
        val b = boot ?: return listOf("wireguard")
        if (b.app?.stealth != true) return listOf("wireguard")

        val selected = selectedServer
        // With a server chosen, its own stealth flag decides. With none chosen, any unlocked
        // stealth server is enough.
        val canUseFreeFallback = if (selected != null) selected.stealth
            else b.servers.orEmpty().any { it.stealth && !it.locked }
        if (!canUseFreeFallback) return listOf("wireguard")
        // A free account is always treated as "auto", whatever choice is stored.
        val choice = if (isPremium) protocolChoice else "auto"
        return when {
            choice == "wireguard" -> listOf("wireguard")
            choice == "v2ray" -> listOf("v2ray")
            // This honours the 6-hour stealth-first window recorded by open().
            System.currentTimeMillis() < prefs.stealthFirstUntil -> listOf("v2ray", "wireguard")
            else -> listOf("wireguard", "v2ray")
        }
    }

    /**
     * Chooses how the app connects. Premium-only: a free account stays on
     * "auto" (the fast tunnel, with the stealth connection as its automatic
     * fallback).
     */
    fun chooseProtocol(choice: String) {
        // The choice is stored without checking the account. protocolOrder ignores it unless the
        // account is premium.
        protocolChoice = choice
        prefs.protocolChoice = choice
        // A pinned transport is only meaningful end to end: if that fails the
        // connection fails, rather than silently substituting the other one —
        // which would defeat the reason you picked it. "auto" remains the only
        // mode that falls back.
        // A live connection restarts onto the newly chosen path immediately.
        if (conn == Conn.Connected) scope.launch { stop(false); connect() }
    }

    /** Aborts a connection that hasn't connected yet. */
    fun cancelConnect() {
        if (conn != Conn.Connecting) return
        // The job is cancelled first so it cannot set Connected. Cleanup then runs in a new
        // coroutine, because the cancelled job's handlers rethrow.
        connectJob?.cancel()
        scope.launch {
            vpn.disconnect()
            api.resetConnections()
            session = null
            conn = Conn.Disconnected
        }
    }

    fun disconnect() {
        if (conn != Conn.Connected) return
        scope.launch {
            stop(tellServer = true)
        }
    }

    // The Disconnecting state is shown while the ticker stops, so the ticker cannot run its own
    // teardown at the same time.
    private suspend fun stop(tellServer: Boolean) {
        conn = Conn.Disconnecting
        sessionTicker?.cancel()
        vpn.disconnect()
        api.resetConnections()
        // api.disconnect() runs in its own coroutine on IO, so local teardown never waits on the
        // network. Its failures are ignored.
        if (tellServer) scope.launch(Dispatchers.IO) { runCatching { api.disconnect() } }
        session = null
        conn = Conn.Disconnected
    }

    private fun startTicker() {
        sessionTicker?.cancel()
        sessionTicker = scope.launch {
            while (isActive) {
                val s = session ?: break
                val nowMono = SystemClock.elapsedRealtime()
                // The value is clamped at 0, so a tick that lands past the deadline shows 0
                // instead of a negative count.
                secondsLeft = ((sessionDeadline - nowMono) / 1000).coerceAtLeast(0)
                secondsConnected = (nowMono - sessionStartedAt) / 1000
                vpn.traffic()?.let { (rx, tx) ->
                    received = rx
                    sent = tx
                }
                // Teardown here skips stop(), so the server is not told. The state is already
                // Disconnected, so the connect() call below passes its guard.
                if (secondsLeft <= 0) {
                    // A limited session ends here; an unlimited one reconnects
                    // for a fresh session.
                    val unlimited = s.unlimited
                    vpn.disconnect()
                    api.resetConnections()
                    session = null
                    conn = Conn.Disconnected
                    if (!unlimited) {
                        sessionEnded = true
                    } else {
                        connect()
                    }
                    refresh()
                    return@launch
                }
                // VpnService can be revoked by another VPN. Do not present the
                // local UI as connected when the OS has already stopped routing.
                if (!vpn.isUp()) {
                    // Only local state is cleared. No refresh is started and sessionEnded stays
                    // false, so this is not reported as a session that ran out.
                    session = null
                    conn = Conn.Disconnected
                    return@launch
                }
                delay(1000)
            }
        }
    }

    // A premium server appears locked only to non-premium accounts. Every sample server supports
    // stealth.
    private fun demoServer(
        premium: Boolean,
        id: Int,
        country: String,
        countryName: String,
        city: String,
        locked: Boolean,
        load: Int,
    ) = ServerItem(
        id = id,
        name = "$country ${if (locked) "Premium" else "Free"} 01",
        city = city,
        premium = locked,
        locked = locked && !premium,
        available = true,
        load = load,
        countryCode = country,
        country = countryName,
        stealth = true
    )

    /**
     * Fills the state with sample data and turns off refreshing, notice
     * loading and connecting. [kind] picks what is shown: "premium",
     * "connected", "ended" or "banner"; anything else shows a free account.
     */
    fun demo(kind: String) {
        // Setting this first stops refresh, loadNotices and connect from replacing the sample
        // state.
        demo = true
        val premium = kind == "premium"
        val userData = UserInfo("Sample User", "sample@example.com", premium,
            if (premium) "Premium" else "Free",
            if (premium) "2026-11-05T00:00:00+00:00" else "")
        val limit = if (premium) null else 120
        val countries = listOf(
            demoServer(premium, 1, "DE", "Germany", "Falkenstein", false, 22),
            demoServer(premium, 2, "US", "United States", "New York", false, 61),
            demoServer(premium, 3, "GB", "United Kingdom", "London", true, 12),
            demoServer(premium, 4, "JP", "Japan", "Tokyo", true, 35)
        )
        val plans = listOf(PlanItem("Sample plan", "$0.00", "per month"))
        val appData = AppInfo(true, "", 1, 1, "", "", "", "", true)
        boot = Bootstrap(userData, limit, 0, countries, "", plans, appData)
        signedIn = true
        if (kind == "connected" || premium) {
            val protocol = if (kind == "connected") "v2ray" else "wireguard"
            session = Session(1, 1, "DE Free 01", "Germany", "DE", premium,
                6130, null, protocol)
            secondsLeft = 6130; secondsConnected = 754
            received = 48_300_000; sent = 6_100_000
            conn = Conn.Connected
        }
        if (kind == "ended") sessionEnded = true
        notices = listOf(
            Notice(2, "New location: Japan", "Tokyo is now available for Premium members.",
                "premium", "",
                OffsetDateTime.now().minusMinutes(12).toString()),
            Notice(1, "Welcome to ZenvaTo", "Tap the big button to connect. Your free session restarts each time you reconnect.", "none", "",
                OffsetDateTime.now().minusDays(2).toString()),
        )
        unread = 1
        // The banner shows the newest sample notice, which is first in the list.
        if (kind == "banner") banner = notices.first()
    }

    fun chooseServer(id: Int?, reconnect: Boolean = true) {
        // Choosing the same id again does nothing, so it causes no reconnect.
        if (selectedServerId == id) return
        selectedServerId = id
        prefs.serverId = id
        if (reconnect && conn == Conn.Connected) {
            // Changing servers restarts a live connection. The server is not told, and a new
            // session opens on the new choice.
            scope.launch { stop(false); connect() }
        }
    }

    fun changeAutoConnect(on: Boolean) {
        autoConnect = on
        prefs.autoConnect = on
    }

    private companion object {
        const val OFFLINE_NOTICE = "You're offline. Turn on Wi-Fi or mobile data, then try again."
    }
}
