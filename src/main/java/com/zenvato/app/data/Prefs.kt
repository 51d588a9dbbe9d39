package com.zenvato.app.data

import android.content.Context

import java.util.UUID

/** Small persistent store: the login token, chosen server, toggles. */
class Prefs(context: Context) {
    /**
     * Every property below reads and writes this one private preferences file.
     */
    private val sp = context.getSharedPreferences("zenvato", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, so the getter returns null again rather than an empty value.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply() }

    /**
     * Null is stored as -1, and any value not above zero reads back as null, so ids of zero or
     * below cannot be kept.
     */
    var serverId: Int?
        get() = sp.getInt("server_id", -1).takeIf { it > 0 }
        set(v) { sp.edit().putInt("server_id", v ?: -1).apply() }

    var autoConnect: Boolean
        get() = sp.getBoolean("auto_connect", false)
        set(v) { sp.edit().putBoolean("auto_connect", v).apply() }

    /**
     * Defaults to 0 while announcedNoticeId defaults to -1, so the two start unequal.
     */
    var seenNoticeId: Long
        get() = sp.getLong("seen_notice", 0L)
        set(v) { sp.edit().putLong("seen_notice", v).apply() }

    /** Id of the notice already announced; -1 when none. */
    var announcedNoticeId: Long
        get() = sp.getLong("announced_notice", -1L)
        set(v) { sp.edit().putLong("announced_notice", v).apply() }

    var askedNotifications: Boolean
        get() = sp.getBoolean("asked_notifications", false)
        set(v) { sp.edit().putBoolean("asked_notifications", v).apply() }

    /** User's protocol choice; defaults to "auto". */
    var protocolChoice: String
        get() = sp.getString("protocol", "auto") ?: "auto"
        set(v) { sp.edit().putString("protocol", v).apply() }

    /** Time until which the client should connect stealth-first. 0 = not set. */
    var stealthFirstUntil: Long
        get() = sp.getLong("stealth_until", 0L)
        set(v) { sp.edit().putLong("stealth_until", v).apply() }

    /** Random id for this install, generated and stored on first read. */
    val deviceId: String
        get() = sp.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            // apply() writes asynchronously; two first reads at once could each store a different
            // id.
            sp.edit().putString("device_id", it).apply()
        }
}
