package com.zenvato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState
import com.zenvato.app.R
import com.zenvato.app.data.Bootstrap

/** The account tab: who is signed in, the plan, the settings and the links. */
@Composable
fun AccountScreen(state: AppState, bootstrap: Bootstrap, onPremium: () -> Unit) {
    val user = bootstrap.user
    val link = LocalUriHandler.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Account", style = T.display)
        Panel {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).clip(CircleShape).background(C.chip), contentAlignment = Alignment.Center) {
                    Ico(R.drawable.ic_user, C.soft, 22.dp)
                }
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(user.name, style = T.heading)
                    Text(user.email, style = T.small)
                }
            }
        }
        Panel {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionLabel("Plan")
                Text(user.planName, style = T.heading, color = if (user.premium) C.gold else C.text)
                premiumUntil(user.premiumUntil)?.let { Text("Premium until $it", style = T.small) }
            }
        }
        if (!user.premium) UpgradeCard("Go Premium", "No time limit · all locations", onPremium)

        Panel {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Auto-connect", style = T.heading)
                    Text("Connect as soon as the app opens", style = T.small)
                }
                Switch(
                    checked = state.autoConnect,
                    onCheckedChange = { state.changeAutoConnect(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = C.green, uncheckedTrackColor = C.track),
                )
            }
        }

        // Only Premium picks the protocol; a free account is always on "auto" and a tap shows Premium.
        if (bootstrap.app.stealth) Panel {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionLabel("Protocol")
                val current = if (user.premium) state.protocolChoice else "auto"
                listOf(
                    "auto" to "Automatic",
                    "wireguard" to "WireGuard",
                    "v2ray" to "V2Ray (stealth)",
                ).forEach { (key, name) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { if (user.premium) state.chooseProtocol(key) else onPremium() }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(name, color = if (key == current) C.text else C.muted, style = T.body, modifier = Modifier.weight(1f))
                        if (key == current) Ico(R.drawable.ic_check, C.greenLight, 20.dp, label = "Selected")
                        else if (!user.premium) Ico(R.drawable.ic_lock, C.gold, 16.dp, label = "Premium")
                    }
                }
            }
        }

        val links = listOf(
            "Support" to bootstrap.app.supportUrl,
            "Privacy policy" to bootstrap.app.privacyUrl,
            "Terms of service" to bootstrap.app.termsUrl,
        ).filter { it.second.isNotBlank() }
        if (links.isNotEmpty()) Panel {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                links.forEach { (name, url) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { try { link.openUri(url) } catch (_: Exception) { } }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(name, style = T.body, modifier = Modifier.weight(1f))
                        Ico(R.drawable.ic_chevron, C.muted, 18.dp)
                    }
                }
            }
        }

        Text(
            "Sign out",
            color = C.red, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { state.signOut() }.padding(12.dp),
        )
    }
}
