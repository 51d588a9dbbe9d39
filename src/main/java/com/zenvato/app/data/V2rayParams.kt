/*
 * Groups the six connection values that a Session's optional v2ray field carries.
 */
package com.zenvato.app.data

data class V2rayParams(
    val uuid: String,
    val host: String,
    val port: Int,
    val path: String,
    val sni: String,
    val certSha256: String
)
