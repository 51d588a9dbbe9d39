/*
 * Runs Api against the Backend mock server under Robolectric: each test maps a route to a canned
 * reply, calls one Api method, and checks the parsed result or the ApiException thrown. Backend
 * starts once per class and is reset before every test.
 */
package com.zenvato.app.data

import com.zenvato.app.Backend
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val api = Api(Backend.url) { "tok" }

    companion object {
        @JvmStatic @BeforeClass
        fun backend() = Backend.start()
    }

    @Before
    fun setUp() = Backend.reset()

    /**
     * Gives logout the given status and body and returns the ApiException; a successful logout
     * throws AssertionError, which escapes the catch and fails the test.
     */
    private fun failure(status: Int, body: String): ApiException {
        Backend.routes["/auth/logout"] = { Backend.reply(status, body) }
        return try { api.logout(); throw AssertionError("no error") } catch (e: ApiException) { e }
    }

    @Test
    fun errorTextPrefersErrorThenFieldErrorsThenMessageThenTheStatus() {
        // Precedence: a top-level error string beats the first field error, which beats message;
        // an empty field list falls through to message.
        assertEquals("A", failure(422, """{"error":"A","errors":{"email":["taken"]},"message":"M"}""").message)
        assertEquals("taken", failure(422, """{"errors":{"email":["taken"]},"message":"M"}""").message)
        assertEquals("M", failure(422, """{"errors":{"email":[]},"message":"M"}""").message)
        // Without usable text in the body, whether empty, {} or HTML, the message comes from the
        // status; the unmapped 418 gets a generic message quoting it.
        assertEquals("Please sign in again.", failure(401, "").message)
        assertEquals("Too many attempts. Please wait a minute and try again.", failure(429, "{}").message)
        assertEquals("ZenvaTo is having a problem right now. Please try again shortly.", failure(503, "<html/>").message)
        assertEquals("Something went wrong (418). Please try again.", failure(418, "{}").message)
        assertEquals("premium_required", failure(402, """{"code":"premium_required"}""").code)
        assertEquals("error", failure(400, "{}").code)
    }

    @Test
    fun aDroppedConnectionIsTheNetworkError() {
        Backend.routes["/auth/logout"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        // Returning null and then applying !! turns a missing exception into a test failure.
        val e = try { api.logout(); null } catch (e: ApiException) { e }!!
        assertEquals(0, e.status)
        assertEquals("network", e.code)
    }

    @Test
    fun bootstrapReadsEveryFieldAndFailsWithoutASection() {
        // Nulls session_minutes and drops the available key from the load-60 server, so null and
        // absent values are read too.
        Backend.routes["/app/bootstrap"] = {
            Backend.reply(200, Backend.boot().replace("\"session_minutes\":60", "\"session_minutes\":null")
                .replace("\"available\":true,\"load\":60", "\"load\":60"))
        }
        val b = api.bootstrap()
        assertEquals("ann@example.com", b.user.email)
        assertNull(b.sessionMinutes)
        assertEquals(3, b.sessionsPerDay)
        assertEquals("https://shop.example/buy", b.premiumUrl)
        assertTrue(b.app.stealth)
        val nl = b.servers[1]
        assertEquals("NL" to "Netherlands", nl.countryCode to nl.country)
        assertTrue(nl.available)
        assertFalse(nl.stealth)
        assertTrue(b.servers[2].locked)
        assertEquals("Bearer tok", Backend.calls.last().getHeader("Authorization"))

        // A body lacking the other sections must raise JSONException rather than parse with
        // defaults.
        Backend.routes["/app/bootstrap"] = { Backend.reply(200, """{"user":{},"premium":{},"app":{}}""") }
        try { api.bootstrap(); throw AssertionError("parsed") } catch (_: JSONException) { }
    }

    @Test
    fun aConnectWithoutASessionIsAnError() {
        Backend.routes["/app/connect"] = { Backend.reply(200, "{}") }
        // A 200 reply with no session data still raises ApiException, with status 0.
        val e = try { api.connect(null, "dev"); null } catch (e: ApiException) { e }!!
        assertEquals(0, e.status)
        Backend.routes["/app/connect"] = { Backend.reply(200, Backend.session("v2ray")) }
        val s = api.connect(4, "dev", "v2ray")
        assertEquals(V2rayParams("u-1", "v.example", 443, "/vpn", "v.example", "ab"), s.v2ray)
        assertNull(s.config)
    }
}
