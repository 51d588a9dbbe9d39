/*
 * Holds account name, email and premium plan details; needsVerification defaults to false.
 */
package com.zenvato.app.data

data class UserInfo(
    val name: String,
    val email: String,
    val premium: Boolean,
    val planName: String,
    val premiumUntil: String,
    val needsVerification: Boolean = false
)
