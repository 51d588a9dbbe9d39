/*
 * Supplies the JSON media type and tolerant readers: str maps missing or null keys to an empty
 * string, and items skips non-object array entries.
 */
package com.zenvato.app.data

import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject

// ─── JSON field helpers (tolerant of missing/null) ────────

internal val JSON = "application/json".toMediaType()

internal fun JSONObject.str(key: String): String =
    if (isNull(key)) "" else optString(key, "")

internal fun JSONArray?.items(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
