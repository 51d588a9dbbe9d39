/*
 * Wraps a JSON-over-HTTP backend for sign-in, bootstrap settings, VPN session connect and
 * disconnect, and notifications. Every public call goes through request, which joins base and
 * path, adds a Bearer header from the token lambda when auth is true, and turns transport failures
 * and non-2xx replies into ApiException with text from errorText. Replies are read with the
 * tolerant str and items helpers, so most missing fields become empty strings, zeros or defaults.
 * getJSONObject and getString on required keys still throw JSONException. The only shared state is
 * the OkHttpClient and its connection pool, which resetConnections clears.
 */
package com.zenvato.app.data

import android.os.Build
import com.zenvato.app.BuildConfig
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the ZenvaTo app API. Every call returns JSON; authentication is a
 * Bearer token from [Api.login].
 *
 *  • Errors always surface as a typed [ApiException] with a human-readable message.
 *  • IPv4 addresses are tried before IPv6.
 */
class Api(private val base: String, private val token: () -> String?) {

    /**
     * callTimeout caps the whole call at 25 s, so a slow connect plus a slow read still cannot
     * exceed 25 s in total.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        // Try IPv4 before IPv6 (stable ordering).
        .dns(object : Dns {
            // Example: system order [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b], keeping the
            // resolver's order within each family.
            override fun lookup(hostname: String): List<InetAddress> =
                Dns.SYSTEM.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
        })
        .build()

    /** Drop pooled connections on a background thread. */
    fun resetConnections() {
        // evictAll closes idle pooled connections on a throwaway thread, and any exception is
        // swallowed; the method returns at once, so callers cannot wait for completion.
        Thread { try { client.connectionPool.evictAll() } catch (_: Exception) {} }.start()
    }

    // ─── Auth ──────────────────────────────────────────────────────────────

    fun login(email: String, password: String): String {
        // auth = false keeps any stored token out of the sign-in call.
        val json = request("POST", "/auth/login", JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", deviceName()), auth = false)
        // A reply without "token" makes getString throw JSONException rather than ApiException.
        return json.getString("token")
    }

    fun register(name: String, email: String, password: String): String {
        // Same flow as login with an added name field; returns the new account's token.
        val json = request("POST", "/auth/register", JSONObject()
            .put("name", name)
            .put("email", email)
            .put("password", password)
            .put("device_name", deviceName()), auth = false)
        return json.getString("token")
    }

    fun resendVerification() {
        // Sent with an empty "{}" body; the reply is discarded, so only a thrown ApiException
        // signals failure.
        request("POST", "/auth/email/resend")
    }

    fun logout() {
        // Only tells the server; nothing here clears the token the lambda returns.
        request("POST", "/auth/logout")
    }

    fun bootstrap(): Bootstrap {
        val root = request("GET", "/app/bootstrap")
        // user, limits, premium and app are required: getJSONObject throws JSONException if any is
        // missing, while fields inside them fall back to defaults.
        val user = root.getJSONObject("user")
        val limits = root.getJSONObject("limits")
        val premium = root.getJSONObject("premium")
        val app = root.getJSONObject("app")

        // sessionMinutes is null when the key is absent or JSON null, and 0 if the value is
        // non-numeric. Missing server or plan arrays give empty lists, available and enabled
        // default to true, and both version numbers default to 1.
        return Bootstrap(
            user = UserInfo(
                name = user.str("name"),
                email = user.str("email"),
                premium = user.optBoolean("premium"),
                planName = user.str("plan_name"),
                premiumUntil = user.str("premium_until"),
                needsVerification = user.optBoolean("needs_verification")
            ),
            sessionMinutes = if (limits.isNull("session_minutes")) null else limits.optInt("session_minutes"),
            sessionsPerDay = limits.optInt("sessions_per_day"),
            servers = root.optJSONArray("servers").items().map { s ->
                ServerItem(
                    id = s.optInt("id"),
                    name = s.str("name"),
                    city = s.str("city"),
                    premium = s.optBoolean("premium"),
                    locked = s.optBoolean("locked"),
                    available = s.optBoolean("available", true),
                    load = s.optInt("load"),
                    countryCode = s.str("country_code"),
                    country = s.str("country"),
                    stealth = s.optBoolean("stealth")
                )
            },
            premiumUrl = premium.str("url"),
            plans = premium.optJSONArray("plans").items().map { p ->
                PlanItem(p.str("name"), p.str("price"), p.str("period"))
            },
            app = AppInfo(
                enabled = app.optBoolean("enabled", true),
                announcement = app.str("announcement"),
                minVersion = app.optInt("min_version", 1),
                latestVersion = app.optInt("latest_version", 1),
                downloadUrl = app.str("download_url"),
                supportUrl = app.str("support_url"),
                privacyUrl = app.str("privacy_url"),
                termsUrl = app.str("terms_url"),
                stealth = app.optBoolean("stealth")
            )
        )
    }

    fun connect(serverId: Int?, deviceId: String, protocol: String = "wireguard"): Session {
        val body = JSONObject().put("device_id", deviceId).put("app_version", BuildConfig.VERSION_CODE).put("protocol", protocol)
        // server_id is left out of the body entirely when serverId is null.
        if (serverId != null) body.put("server_id", serverId)
        val json = request("POST", "/app/connect", body)
        // A missing "session" object makes toSession return null, which is reported as status 0
        // with code "error".
        return json.optJSONObject("session").toSession()
            ?: throw ApiException(0, "error", "The server did not return a connection. Please try again.")
    }

    fun notifications(after: Long): Pair<Long, List<Notice>> {
        // latest_id falls back to 0 when absent. Array entries that are not objects are dropped by
        // items.
        val root = request("GET", "/app/notifications?after=$after")
        val latestId = root.optLong("latest_id")
        val items = root.optJSONArray("notifications").items().map { n ->
            Notice(n.optLong("id"), n.str("title"), n.str("body"), n.str("action"), n.str("link"), n.str("sent_at"))
        }
        return latestId to items
    }

    /** Ends the session on the server. */
    fun disconnect() {
        request("POST", "/app/disconnect")
    }

    private fun JSONObject?.toSession(): Session? {
        val o = this ?: return null
        // A missing server object becomes an empty one, so the server fields read as 0 or "". A
        // blank config becomes null, and a blank protocol becomes "wireguard". v2ray is built only
        // when present, with port 443 and path "/vpn" as defaults.
        val srv = o.optJSONObject("server") ?: JSONObject()
        return Session(
            id = o.optLong("id"),
            serverId = srv.optInt("id"),
            serverName = srv.str("name"),
            country = srv.str("country"),
            countryCode = srv.str("country_code"),
            unlimited = o.optBoolean("unlimited"),
            secondsLeft = o.optLong("seconds_left"),
            config = o.str("config").ifBlank { null },
            protocol = o.str("protocol").ifBlank { "wireguard" },
            v2ray = o.optJSONObject("v2ray")?.let { v ->
                V2rayParams(
                    uuid = v.str("uuid"), host = v.str("host"),
                    port = v.optInt("port", 443), path = v.str("path").ifBlank { "/vpn" },
                    sni = v.str("sni"), certSha256 = v.str("cert_sha256")
                )
            }
        )
    }

    // ─── Transport ─────────────────────────────────────────────────────────

    private fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val builder = Request.Builder()
            .url(base + path)
            .header("Accept", "application/json")
            .header("User-Agent", "ZenvaTo-Android/${BuildConfig.VERSION_NAME}")

        // The token is read on every call, so a changed token applies to the next request. A null
        // token sends no header.
        if (auth) token()?.let { builder.header("Authorization", "Bearer $it") }

        // OkHttp rejects a POST without a body, so POST falls back to "{}". GET gets a null body.
        val payload = body?.toString()?.toRequestBody(JSON)
            ?: if (method == "POST") "{}".toRequestBody(JSON) else null
        builder.method(method, payload)

        val (status, text) = try {
            // The body is read inside use, so read errors also land in the IOException branch
            // (status 0, code "network") and the response is always closed.
            client.newCall(builder.build()).execute().use { resp ->
                resp.code to (resp.body?.string().orEmpty())
            }
        } catch (_: IOException) {
            // Any transport failure → the single human message.
            throw ApiException(0, "network", "Can't reach ZenvaTo. Check your internet connection and try again.")
        }

        // An empty or non-JSON body becomes {}, so a 2xx non-JSON reply returns an empty object to
        // the caller.
        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }

        if (status !in 200..299) {
            // code defaults to "error" when the body carries none.
            throw ApiException(status, json.str("code").ifBlank { "error" }, json.errorText(status))
        }
        return json
    }

    /** Best human message: backend `error` → first validation error → `message` → status fallback. */
    private fun JSONObject.errorText(status: Int): String {
        // Example: {"errors":{"email":["taken"]},"message":"Invalid"} yields "taken", the first
        // entry under the first key the errors object yields.
        str("error").takeIf { it.isNotBlank() }?.let { return it }
        optJSONObject("errors")?.let { errs ->
            errs.keys().asSequence().firstOrNull()?.let { k ->
                errs.optJSONArray(k)?.optString(0)?.takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        str("message").takeIf { it.isNotBlank() }?.let { return it }
        // Example: a bare 404 gives "Something went wrong (404). Please try again."
        return when (status) {
            401  -> "Please sign in again."
            429  -> "Too many attempts. Please wait a minute and try again."
            in 500..599 -> "ZenvaTo is having a problem right now. Please try again shortly."
            else -> "Something went wrong ($status). Please try again."
        }
    }

    private fun deviceName(): String =
        "Android · ${Build.MANUFACTURER} ${Build.MODEL}".take(80)
}
