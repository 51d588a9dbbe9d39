/*
 * App-level settings from bootstrap: enabled flag, announcement, version bounds, links and a
 * stealth flag.
 */
package com.zenvato.app.data

data class AppInfo(
    val enabled: Boolean,
    val announcement: String,
    val minVersion: Int,
    val latestVersion: Int,
    val downloadUrl: String,
    val supportUrl: String,
    val privacyUrl: String,
    val termsUrl: String,
    val stealth: Boolean = false
)
