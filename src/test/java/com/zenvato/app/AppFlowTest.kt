/*
 * Runs the app end to end under Robolectric, one job per test. Each test launches MainActivity
 * through ActivityScenario, drives the Compose UI by visible text and content descriptions, then
 * checks what reached the in-process Backend and what landed in app.prefs and app.state. Before
 * every test the routes are reset to the default free account, the device is put online, and the
 * VPN prepare result is cleared so connecting needs no system prompt. The helpers wait up to ten
 * seconds for text to appear or vanish, advance the main looper's clock, and drain the browser
 * intents the app started.
 */
package com.zenvato.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Each job once, started the way a user starts it: App, then MainActivity, against [Backend]. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * An empty compose rule starts no activity of its own, so launch can pass in any intent,
     * including the extras of a tapped notification.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application instance of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Kept so tearDown can close it and activity() can reach it; a test that relaunches closes the
     * old one itself.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    companion object {
        /**
         * Runs once per class; touching Backend here starts its server before the first App of
         * these tests is built.
         */
        @JvmStatic @BeforeClass
        fun backend() = Backend.start()
    }

    @Before
    fun setUp() {
        // Clears the routes and recorded calls a previous test left and restores the defaults.
        Backend.reset()
        goOnline()
        // A null prepare result means the VPN permission is already granted, so connect goes
        // straight on; the permission test sets an intent to force the prompt.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Null when a test never launched an activity.
        scenario?.close()
    }

    /**
     * Records the scenario so tearDown closes it.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /**
     * waitUntil fails the test if no node matches within 10 s; substring turns the match into a
     * contains check.
     */
    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until no node shows the text, for banners and panels that close on their own or on
     * back.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * performScrollTo throws AssertionError when the node has no scrollable parent, and that is
     * swallowed. onNodeWithText still fails if the text matches more than one node.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).apply {
        // Scrolled into view first where it sits in a scrolling screen.
        try { performScrollTo() } catch (_: AssertionError) { }
    }.performClick()

    /**
     * Signs in through app.state instead of the form, then waits for the VPN tab's "LOCATION"
     * heading, which shows only once the bootstrap has loaded.
     */
    private fun signedIn(intent: Intent = Intent(app, MainActivity::class.java)) {
        launch(intent)
        app.state.signIn("ann@example.com", "secret123")
        see("LOCATION")
    }

    /**
     * Moves Robolectric's main looper clock forward and runs what comes due, which ticks the
     * session countdown.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun activity(): MainActivity {
        var a: MainActivity? = null
        // onActivity runs the block on the main thread before it returns, so the reference is set
        // by the next line.
        scenario!!.onActivity { a = it }
        return a!!
    }

    /**
     * Pops every started activity until the queue returns null and keeps the data of the last
     * ACTION_VIEW. Because the queue is consumed, a later call sees only links opened after this
     * one.
     */
    private fun nextBrowserLink(): String? =
        generateSequence { shadowOf(app as Application).nextStartedActivity }
            .lastOrNull { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun startShowsSignIn() {
        launch()
        see("Welcome back")
        // Tapping Sign in with empty fields must not load any account.
        compose.onNodeWithText("Sign in").performClick()
        assertEquals(0, Backend.count("/app/bootstrap"))
    }

    @Test
    fun signUpCreatesTheAccountAndLoadsIt() {
        launch()
        tap("New here? Create an account")
        compose.onNodeWithText("Name").performTextInput("Ann Lee")
        // The spaces around the email are typed on purpose; the register request must carry it
        // trimmed.
        compose.onNodeWithText("Email").performTextInput(" ann@example.com ")
        compose.onNodeWithText("Password").performTextInput("secret123")
        tap("Create account")
        see("LOCATION")
        val body = JSONObject(Backend.calls.first { it.path!!.endsWith("/auth/register") }.body.readUtf8())
        assertEquals("ann@example.com", body.getString("email"))
        // "t1" comes from the default register route in Backend.reset.
        assertEquals("t1", app.prefs.token)
    }

    @Test
    fun wrongPasswordGetsTheFriendlierWordingThenSignInWorks() {
        // A 422 carrying the server's own message must be shown in the app's wording instead.
        Backend.routes["/auth/login"] = { Backend.reply(422, """{"message":"Invalid credentials"}""") }
        launch()
        compose.onNodeWithText("Email").performTextInput("ann@example.com")
        compose.onNodeWithText("Password").performTextInput("wrong")
        tap("Sign in")
        see("The email or password is not correct.")
        Backend.routes["/auth/login"] = { Backend.reply(200, """{"token":"t2"}""") }
        tap("Sign in")
        see("LOCATION")
        // The bootstrap after the second attempt must use the new token, which shows the stored
        // token was replaced.
        assertEquals("Bearer t2", Backend.calls.last { it.path!!.endsWith("/app/bootstrap") }.getHeader("Authorization"))
    }

    @Test
    fun loadErrorRetriesQuietlyAndSignOutLeaves() {
        // An HTML body on 503 gives nothing to show, so the generic problem wording is expected.
        Backend.routes["/app/bootstrap"] = { Backend.reply(503, "<html>down</html>") }
        launch()
        app.state.signIn("ann@example.com", "secret123")
        see("Can't load your account")
        see("ZenvaTo is having a problem right now. Please try again shortly.")
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, Backend.boot()) }
        // Advancing the compose clock 4.1 s must trigger a retry by itself, and that retry now
        // gets the healthy route.
        compose.mainClock.advanceTimeBy(4_100)
        see("LOCATION")
        // A 401 on refresh must sign the user out and drop the stored token.
        Backend.routes["/app/bootstrap"] = { Backend.reply(401, "{}") }
        app.state.refresh()
        see("Welcome back")
        assertNull(app.prefs.token)
    }

    @Test
    fun loadErrorOffersSignOutAndTryAgain() {
        // A JSON "message" on 500 is shown as it stands.
        Backend.routes["/app/bootstrap"] = { Backend.reply(500, """{"message":"Database is down"}""") }
        launch()
        app.state.signIn("ann@example.com", "secret123")
        see("Database is down")
        tap("Sign out")
        see("Welcome back")
        // Sign out from the error screen still tells the server once.
        assertEquals(1, Backend.count("/auth/logout"))
        app.state.signIn("ann@example.com", "secret123")
        see("Database is down")
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, Backend.boot()) }
        tap("Try again")
        see("LOCATION")
    }

    @Test
    fun updateNeededReplacesTheApp() {
        // A min_version of 2 must be above this build's version, so the account screen is replaced
        // by the update screen.
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, Backend.boot(minVersion = 2)) }
        launch()
        app.state.signIn("ann@example.com", "secret123")
        see("Update needed")
        tap("Get the update")
        assertEquals("https://get.example/app", nextBrowserLink())
        // No "VPN" tab label means the normal screens are hidden behind the update screen.
        assertTrue(compose.onAllNodesWithText("VPN").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun connectAsksPermissionCountsDownAndDisconnectTellsTheServer() {
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session(seconds = 3600)) }
        signedIn()
        // A non-null prepare intent makes the app start the system permission activity for a
        // result, which the next lines answer with RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        compose.onNodeWithContentDescription("Connect").performClick()
        val prompt = shadowOf(activity())
        val request = prompt.nextStartedActivityForResult
        prompt.receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        see("Connected")
        see("Germany")
        see("1:00:00")
        // A 3600 s session starts at 1:00:00; 3 s of looper time gives 0:59:57.
        idle(3)
        see("0:59:57")
        val body = JSONObject(Backend.calls.first { it.path!!.endsWith("/app/connect") }.body.readUtf8())
        assertEquals("wireguard", body.getString("protocol"))
        // The connect body must carry the protocol and the stable device id from Prefs.
        assertEquals(app.prefs.deviceId, body.getString("device_id"))
        compose.onNodeWithContentDescription("Disconnect").performClick()
        see("Not connected")
        // The disconnect call is sent in the background, so the test polls the count instead of
        // checking it once.
        compose.waitUntil(5_000) { Backend.count("/app/disconnect") == 1 }
    }

    @Test
    fun cancelWhileConnectingReturnsToIdle() {
        // The delayed headers keep connect waiting long enough to press Cancel.
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session()).setHeadersDelay(1, TimeUnit.SECONDS) }
        signedIn()
        compose.onNodeWithContentDescription("Connect").performClick()
        see("Connecting…")
        compose.onNodeWithContentDescription("Cancel").performClick()
        see("Not connected")
        // Real sleep lets the delayed reply arrive on the network thread; idle then runs its
        // handling, and the state must stay Disconnected, so the late reply is dropped.
        Thread.sleep(1_500)
        idle(1)
        assertEquals(Conn.Disconnected, app.state.conn)
    }

    @Test
    fun freeSessionRunningOutShowsTheSheetAndReconnects() {
        // A 2 s session runs out inside idle(3); the route is swapped first so the reconnect gets
        // a full hour.
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session(seconds = 2)) }
        signedIn()
        app.state.connect()
        see("Connected")
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session(seconds = 3600)) }
        idle(3)
        see("Your free session ended")
        tap("Reconnect for free")
        see("1:00:00")
        assertEquals(2, Backend.count("/app/connect"))
        // Running out of time sends no disconnect call, and the reconnect is a second connect.
        assertEquals(0, Backend.count("/app/disconnect"))
    }

    @Test
    fun locationsSearchChooseAndLockedOpensPremium() {
        signedIn()
        tap("Locations")
        see("FREE LOCATIONS")
        // "zzz" matches nothing, "united" matches a country, and "tokyo" matches only the city of
        // server 4, so Germany must drop out.
        compose.onNodeWithText("Search country or city").performTextInput("zzz")
        see("No locations match \"zzz\"")
        compose.onNodeWithText("Search country or city").performTextReplacement("united")
        see("United States")
        assertTrue(compose.onAllNodesWithText("Japan").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Search country or city").performTextReplacement("tokyo")
        see("Japan")
        assertTrue(compose.onAllNodesWithText("Germany").fetchSemanticsNodes().isEmpty())
        // Server 4 is locked for a free account, so choosing it opens the premium panel and leaves
        // no selection.
        tap("Japan")
        see("ZenvaTo Premium")
        assertNull(app.state.selectedServerId)
    }

    @Test
    fun choosingALocationReturnsToTheVpnTab() {
        signedIn()
        tap("Locations")
        // "NL Free" matches the server name, which leaves only the Netherlands row.
        compose.onNodeWithText("Search country or city").performTextInput("NL Free")
        tap("Netherlands")
        see("Amsterdam")
        assertEquals(2, app.prefs.serverId)
        tap("Locations")
        // "Best location" clears the stored server back to null.
        tap("Best location")
        see("We pick the fastest server for you")
        assertNull(app.prefs.serverId)
    }

    @Test
    fun accountTabShowsTheAccountAndItsSwitches() {
        signedIn()
        tap("Account")
        see("Ann Lee")
        see("ann@example.com")
        see("Free")
        // onNode fails unless exactly one toggleable node is on screen, so the auto-connect switch
        // must be the only one.
        compose.onNode(isToggleable()).performClick()
        assertTrue(app.prefs.autoConnect)
        tap("Support")
        assertEquals("https://help.example", nextBrowserLink())
        // privacy_url is empty in boot(), so no privacy row is drawn.
        assertTrue(compose.onAllNodesWithText("Privacy policy").fetchSemanticsNodes().isEmpty())
        // Stealth is premium-only, so choosing it opens the panel and the choice stays "auto".
        tap("V2Ray (stealth)")
        see("ZenvaTo Premium")
        assertEquals("auto", app.prefs.protocolChoice)
    }

    @Test
    fun autoConnectRunsOnceWhenTheAccountLoadsAndSignOutEnds() {
        app.prefs.serverId = null
        // Set before sign-in, so the first account load triggers the single automatic connect.
        app.state.changeAutoConnect(true)
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session()) }
        signedIn()
        see("Connected")
        tap("Account")
        tap("Sign out")
        see("Welcome back")
        assertEquals(1, Backend.count("/app/connect"))
        assertEquals(1, Backend.count("/auth/logout"))
        // Signing out while connected must both log out and end the session, each exactly once.
        assertEquals(1, Backend.count("/app/disconnect"))
    }

    @Test
    fun premiumPanelChecksOutOnTheWebsiteAndWelcomesTheUpgrade() {
        signedIn()
        tap("Go Premium")
        see("ZenvaTo Premium")
        see("Monthly")
        tap("Continue")
        assertEquals("https://shop.example/buy", nextBrowserLink())
        // The refresh button reloads the bootstrap, which now reports premium.
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, Backend.boot(premium = true)) }
        tap("Already Premium? Refresh")
        see("Welcome to Premium")
        tap("Great")
        // Asking for premium on a premium account shows the "You're Premium" panel instead of
        // plans.
        app.state.premiumNeeded = true
        see("You're Premium")
        tap("Done")
        tap("Account")
        // premium_until from boot() is shown as day, short month and year.
        see("Premium until 5 Jan 2030")
    }

    @Test
    fun noticesBellBannerAndPanel() {
        // Marks id 1 as already announced, so ids 2 and 3 are new and the banner shows only the
        // newest.
        app.prefs.announcedNoticeId = 1
        Backend.routes["/app/notifications"] = {
            Backend.reply(200, """{"latest_id":3,"notifications":[
                {"id":3,"title":"New city","body":"Tokyo is open","action":"panel","link":"","sent_at":"2026-12-01T10:00:00Z"},
                {"id":2,"title":"Maintenance","body":"Sunday night","action":"none","link":"","sent_at":"2026-11-30T10:00:00Z"}]}""")
        }
        signedIn()
        see("New city")
        assertEquals(3, app.prefs.announcedNoticeId)
        // The bell badge shows 2 unread because seenNoticeId starts at 0.
        compose.onNodeWithText("2").assertExists()
        // The banner must close by itself within about 8 s.
        compose.mainClock.advanceTimeBy(8_100)
        gone("Tokyo is open")
        compose.onNodeWithContentDescription("Notices").performClick()
        see("Sunday night")
        // sent_at of notice 3 is shown as day, short month and year.
        see("1 Dec 2026")
        assertEquals(3, app.prefs.seenNoticeId)
        assertEquals(0, app.state.unread)
    }

    @Test
    fun backgroundCheckPostsANotificationWhoseTapOpensPremium() {
        // No activity is launched; this path runs through App and its scheduled alarm alone.
        app.state.signIn("ann@example.com", "secret123")
        runUntil { app.state.boot != null }
        val feed = { id: Int ->
            Backend.routes["/app/notifications"] = {
                Backend.reply(200, """{"latest_id":$id,"notifications":[
                    {"id":$id,"title":"Go further","body":"Premium is 50% off","action":"premium","link":"","sent_at":""}]}""")
            }
        }
        @Suppress("DEPRECATION")
        val check = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        feed(2)
        check.send()
        runUntil { app.prefs.announcedNoticeId == 2L }   // a fresh install only records the latest
        feed(3)
        // With the app in front the check must not fetch; the later count of 2 notification
        // requests proves that.
        app.state.foreground = true
        check.send()
        idle(1)
        Thread.sleep(300)   // in front, the check asks nothing
        app.state.foreground = false
        check.send()
        // In the background the check posts a notification for notice 3 and records it as
        // announced.
        runUntil { notifications.allNotifications.isNotEmpty() }
        assertEquals(3, app.prefs.announcedNoticeId)
        assertEquals(2, Backend.count("/app/notifications"))
        val posted = notifications.allNotifications.single()
        assertEquals("Go further", shadowOf(posted).contentTitle)
        // Relaunching with the posted notification's saved intent and its "premium" action must
        // open the premium panel.
        launch(shadowOf(posted.contentIntent).savedIntent)
        see("ZenvaTo Premium")
    }

    @Test
    fun tappedNoticeExtrasOpenTheLinkOrTheNotices() {
        val tapped = Intent(app, MainActivity::class.java).putExtra("notice_action", "link")
        // An https link in the extras opens in the browser on launch.
        signedIn(Intent(tapped).putExtra("notice_link", "https://news.example/1"))
        assertEquals("https://news.example/1", nextBrowserLink())
        scenario!!.close()
        // A plain http link is not opened; the notices panel opens instead.
        launch(Intent(tapped).putExtra("notice_link", "http://plain.example"))
        see("No notices yet")
        assertNull(nextBrowserLink())
    }

    @Test
    fun verificationReminderSendsTheLinkAgain() {
        // One bootstrap drives three messages at once: the announcement, the paused connecting,
        // and the verification reminder.
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, Backend.boot(verify = true, announcement = "Maintenance at noon", enabled = false)) }
        Backend.routes["/auth/email/resend"] = { Backend.reply(200, "{}") }
        signedIn()
        see("Maintenance at noon")
        see("Connecting is paused right now. Please try again later.")
        see("Verify your email to connect")
        tap("Send the link again")
        see("Sent. Check your inbox and spam folder.")
        assertEquals(1, Backend.count("/auth/email/resend"))
    }

    @Test
    fun backClosesPremiumThenNoticesThenReturnsToTheVpnTab() {
        signedIn()
        tap("Locations")
        // Stacks Locations, then notices, then the premium panel, so each back press must close
        // only the topmost one.
        app.state.openNotices = true
        see("No notices yet")
        app.state.premiumNeeded = true
        see("ZenvaTo Premium")
        val back = { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        back()
        gone("ZenvaTo Premium")
        see("No notices yet")
        back()
        gone("No notices yet")
        see("FREE LOCATIONS")
        back()
        see("LOCATION")
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land")
    fun landscapePhoneUsesASideRail() {
        signedIn()
        val x = { label: String -> compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.x }
        assertEquals(x("VPN"), x("Account"), 1f)
    }

    @Test
    fun demoModeShowsSampleDataWithoutTheServer() {
        // The "demo" extra shows sample traffic with no request reaching Backend.
        launch(Intent(app, MainActivity::class.java).putExtra("demo", "connected"))
        see("Connected")
        see("46.1 MB")
        assertEquals(0, Backend.calls.size)
    }

    @Test
    fun notificationPermissionIsAskedOnceWhenTheAccountLoads() {
        signedIn()
        assertTrue(app.prefs.askedNotifications)
        scenario!!.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            // Exactly one permission is requested, and it is the notification permission.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        }
    }
}
