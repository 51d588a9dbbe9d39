package com.zenvato.app

/**
 * User-facing text, private to this file, so only AppState.kt can use it.
 */
private const val OFFLINE = "You're offline. Turn on Wi-Fi or mobile data, then try again."
