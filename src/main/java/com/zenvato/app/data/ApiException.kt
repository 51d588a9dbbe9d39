package com.zenvato.app.data

/**
 * Any API/transport failure. [message] is a human-readable sentence meant to be
 * shown to users.
 */
class ApiException(
    val status: Int,   // HTTP status, or 0 for network/transport errors
    val code: String,  // backend error code, or "network" / "error"
    message: String
) : Exception(message)
