package com.zenvato.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState
import com.zenvato.app.Conn
import com.zenvato.app.R
import com.zenvato.app.data.Bootstrap

/** The VPN tab: the power button, the live session, the location and the account's notes. */
@Composable
fun HomeScreen(
    state: AppState,
    bootstrap: Bootstrap,
    onConnect: () -> Unit,
    onOpenLocations: () -> Unit,
    onOpenPlan: () -> Unit,
    onOpenNotices: () -> Unit,
) {
    val conn = state.conn
    val session = state.session
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── top bar: name and the notices bell ──
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("ZenvaTo", style = T.title, modifier = Modifier.weight(1f))
            TopButton(onOpenNotices) {
                Ico(R.drawable.ic_bell, C.soft, 20.dp, label = "Notices")
                if (state.unread > 0) Box(
                    Modifier.align(Alignment.TopEnd).padding(4.dp).size(16.dp).clip(CircleShape).background(C.red),
                    contentAlignment = Alignment.Center,
                ) { Text("${state.unread}", color = C.bg, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            }
        }

        AnimatedVisibility(visible = state.notice != null) { NoticePanel(state) }
        if (bootstrap.app.announcement.isNotBlank()) Panel { AnnouncementText(bootstrap) }
        if (bootstrap.user.needsVerification) Panel { VerifyEmailContent(bootstrap, state) }

        // ── status and the power button ──
        val color = when (conn) {
            Conn.Connected -> C.greenLight
            Conn.Connecting -> C.orange
            else -> C.muted
        }
        val title = when (conn) {
            Conn.Connected -> "Connected"
            Conn.Connecting -> "Connecting…"
            Conn.Disconnecting -> "Disconnecting…"
            Conn.Disconnected -> "Not connected"
        }
        val detail = when (conn) {
            Conn.Connected -> "Your connection is private."
            Conn.Connecting -> if (state.connectingVia == "v2ray") "Trying the stealth connection…" else "Setting up a secure tunnel. Tap to cancel."
            Conn.Disconnecting -> ""
            // While the service is paused, connecting is not offered at all.
            Conn.Disconnected -> if (bootstrap.app.enabled) "Tap to connect." else "Connecting is paused right now. Please try again later."
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier
                    .padding(vertical = 8.dp)
                    .size(150.dp)
                    .clip(CircleShape)
                    .background(if (conn == Conn.Connected) C.greenDim else C.surface)
                    .border(2.dp, color, CircleShape)
                    .clickable(enabled = conn != Conn.Disconnecting && (conn != Conn.Disconnected || bootstrap.app.enabled)) {
                        when (conn) {
                            Conn.Disconnected -> onConnect()
                            Conn.Connecting -> state.cancelConnect()
                            Conn.Connected -> state.disconnect()
                            Conn.Disconnecting -> {}
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                val action = when (conn) {
                    Conn.Connected -> "Disconnect"
                    Conn.Connecting -> "Cancel"
                    else -> "Connect"
                }
                Ico(R.drawable.ic_power, color, 56.dp, label = action)
            }
            Text(title, style = T.title, color = color)
            if (detail.isNotEmpty()) Text(detail, color = C.muted, style = T.body, textAlign = TextAlign.Center)
        }

        // ── the live session ──
        if (conn == Conn.Connected && session != null) {
            Panel {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FlagBadge(session.countryCode, 40.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(session.country.ifBlank { session.serverName }, style = T.heading)
                            Text(session.serverName, style = T.small)
                        }
                    }
                    Row {
                        // An unlimited session has no time left to show.
                        if (!session.unlimited) Stat("Time left", clock(state.secondsLeft), Modifier.weight(1f))
                        Stat("Connected for", clock(state.secondsConnected), Modifier.weight(1f))
                    }
                    Row {
                        Stat("Downloaded", traffic(state.received), Modifier.weight(1f))
                        Stat("Uploaded", traffic(state.sent), Modifier.weight(1f))
                    }
                }
            }
        }

        // ── location ──
        val server = state.selectedServer
        Panel(onClick = onOpenLocations) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                if (server != null) FlagBadge(server.countryCode, 40.dp, highlighted = server.premium)
                else Box(
                    Modifier.size(40.dp).clip(CircleShape).background(C.greenDim),
                    contentAlignment = Alignment.Center,
                ) { Ico(R.drawable.ic_bolt, C.greenLight, 20.dp) }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    SectionLabel("Location")
                    Text(server?.let { it.country.ifBlank { it.name } } ?: "Best location", style = T.heading)
                    Text(server?.city ?: "We pick the fastest server for you", style = T.small)
                }
                Ico(R.drawable.ic_chevron, C.muted, 20.dp)
            }
        }

        if (!state.isPremium) UpgradeCard(
            "Go Premium",
            bootstrap.sessionMinutes?.let { "No ${minutesText(it)} limit · all locations" } ?: "All locations",
            onOpenPlan,
        )
    }
}

/** The square button of a top bar (the notices bell, a panel's back or close). */
@Composable
internal fun TopButton(onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(C.surface)
            .border(1.dp, C.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SectionLabel(label)
        Text(value, color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
