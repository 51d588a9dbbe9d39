/*
 * Holds one session's server, country, time left and optional config text; protocol defaults to
 * "wireguard" and v2ray to null.
 */
package com.zenvato.app.data

data class Session(
    val id: Long,
    val serverId: Int,
    val serverName: String,
    val country: String,
    val countryCode: String,
    val unlimited: Boolean,
    val secondsLeft: Long,
    val config: String?,
    val protocol: String = "wireguard",
    val v2ray: V2rayParams? = null
)
