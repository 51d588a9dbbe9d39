/*
 * STAND-IN for the tunnel engines: the WireGuard and V2Ray cores and the OS tunnel device they
 * drive. Those are native code that no registry here serves and that this machine can't run, so
 * this plain replacement plays them for VpnController: it takes the config it is given, refuses
 * one that lacks what a tunnel needs (no handshake ever comes), otherwise reports the link up
 * with a handshake time, counts the traffic the device carries, and goes down on request.
 * No packet is routed anywhere. The device's own part (packets crossing it, the OS revoking the
 * VPN) is done here by the host, through [Device].
 */
package tunnel

/** One tunnel as the engine reports it. */
class Link internal constructor(usable: Boolean) {
    /** Wall-clock time of the first handshake in ms; 0 while none has come. */
    @Volatile var handshakeAt = if (usable) System.currentTimeMillis() else 0L
        private set
    @Volatile var received = 0L
        private set
    @Volatile var sent = 0L
        private set
    @Volatile var up = true
        private set

    fun stop() { up = false }

    internal fun carry(rx: Long, tx: Long) { received += rx; sent += tx }
}

/** The OS tunnel device: the one link it carries, and what the host does to it. */
object Device {
    @Volatile var link: Link? = null
        internal set

    /** The host's part: packets crossing the device. */
    fun carry(rx: Long, tx: Long) { link?.takeIf { it.up }?.carry(rx, tx) }

    /** The host's part: the OS revokes the VPN (another VPN app took over). */
    fun revoke() { link?.stop() }

    internal fun open(usable: Boolean) = Link(usable).also { link = it }
}

object WireGuard {
    /** Brings a tunnel up from wg-quick config text ([Interface] / [Peer] sections). */
    fun up(config: String): Link {
        val sections = mutableMapOf<String, MutableMap<String, String>>()
        var section = ""
        config.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
            if (line.startsWith("[")) section = line.trim('[', ']').lowercase()
            else sections.getOrPut(section) { mutableMapOf() }[line.substringBefore('=').trim().lowercase()] =
                line.substringAfter('=', "").trim()
        }
        val iface = sections["interface"].orEmpty()
        val peer = sections["peer"].orEmpty()
        val usable = listOf(iface["privatekey"], iface["address"], peer["publickey"], peer["endpoint"])
            .all { !it.isNullOrBlank() }
        return Device.open(usable)
    }
}

object V2ray {
    /** Brings the stealth tunnel up; it needs a user id, a host and a port. */
    fun up(uuid: String, host: String, port: Int, path: String, sni: String): Link =
        Device.open(uuid.isNotBlank() && host.isNotBlank() && port in 1..65535)
}
