/*
 * Immutable value bundling user info, session limits, servers, plans and app details.
 */
package com.zenvato.app.data

data class Bootstrap(
    val user: UserInfo,
    val sessionMinutes: Int?,
    val sessionsPerDay: Int,
    val servers: List<ServerItem>,
    val premiumUrl: String,
    val plans: List<PlanItem>,
    val app: AppInfo,
)
