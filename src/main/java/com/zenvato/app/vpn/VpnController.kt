package com.zenvato.app.vpn

import android.content.Context
import com.zenvato.app.data.V2rayParams
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import tunnel.Link
import tunnel.V2ray
import tunnel.WireGuard

/**
 * Drives the tunnel engines for AppState: WireGuard for the fast tunnel, V2Ray for the stealth
 * connection. At most one tunnel is up at a time; starting one takes down the other.
 */
class VpnController(context: Context) {
    @Volatile private var link: Link? = null

    /** Brings the WireGuard tunnel up with the wg-quick config text the server sent. */
    fun connect(config: String) {
        disconnect()
        link = WireGuard.up(config)
    }

    /** Brings the stealth (V2Ray) tunnel up with the server's parameters. */
    fun connectV2ray(link: V2rayParams) {
        disconnect()
        this.link = V2ray.up(link.uuid, link.host, link.port, link.path, link.sni)
    }

    /**
     * Waits for the tunnel's first handshake: true once it came, false when [timeoutMs] ran out
     * or the tunnel went down first.
     */
    suspend fun answers(timeoutMs: Long): Boolean = withTimeoutOrNull(timeoutMs) {
        var l = link
        while (l != null && l.up && l.handshakeAt == 0L) {
            delay(100)
            l = link
        }
        l != null && l.up
    } ?: false

    /** The running tunnel's (received, sent) byte counts; null when none is up. */
    fun traffic(): Pair<Long, Long>? = link?.takeIf { it.up }?.let { it.received to it.sent }

    /** False once the OS revoked the VPN or the tunnel went down. */
    fun isUp(): Boolean = link?.up == true

    /** Takes the tunnel down; safe when nothing is up. */
    fun disconnect() {
        link?.stop()
        link = null
    }
}
