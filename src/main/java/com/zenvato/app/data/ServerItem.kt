/*
 * Immutable server entry: location, access flags, load and country.
 */
package com.zenvato.app.data

/**
 * Only stealth may be omitted; it defaults to false.
 */
data class ServerItem(
    val id: Int,
    val name: String,
    val city: String,
    val premium: Boolean,
    val locked: Boolean,
    val available: Boolean,
    val load: Int,
    val countryCode: String,
    val country: String,
    val stealth: Boolean = false,
)
