/*
 * Renders the server picker as one lazy list: a title, a search field, an automatic "Best
 * location" row, then free and premium servers in separate sections, plus an empty message when
 * nothing matches. The search text is trimmed and filters boot.servers on country, name or city,
 * ignoring case. Every pick goes through one remembered callback that stores the server id in
 * AppState, or null for automatic choice, and then calls onPicked. Locked premium rows call
 * openPremium instead. Each row's highlight compares AppState.selectedServerId with that row's id.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenvato.app.AppState
import com.zenvato.app.R
import com.zenvato.app.data.Bootstrap
import com.zenvato.app.data.ServerItem

/**
 * Used only for the subtitle of the automatic-pick row.
 */
private val Sage = Color(0xFFA9C9BF)

@Composable
fun LocationsScreen(
    state: AppState,
    boot: Bootstrap,
    onPicked: () -> Unit,
    openPremium: () -> Unit,
) {
    // rememberSaveable keeps the typed text across configuration changes and process recreation.
    var query by rememberSaveable { mutableStateOf("") }
    val premium = boot.user.premium
    // Trimming makes a query of only spaces count as empty, so it still shows every server and the
    // automatic row; "  par " matches as "par".
    val q = query.trim()
    // The third argument makes matching ignore case; an empty query lets every server through.
    val servers = boot.servers.filter { s ->
        q.isEmpty() || s.country.contains(q, true) || s.name.contains(q, true) || s.city.contains(q, true)
    }
    // Both sections keep the order servers have in boot.servers.
    val free = servers.filterNot { it.premium }
    val paid = servers.filter { it.premium }

    // Remembered per state and onPicked so every row shares one lambda instead of a new one on
    // each recomposition; what is passed is the server id, not a list position.
    val choose: (Int?) -> Unit = remember(state, onPicked) { { id -> state.chooseServer(id); onPicked() } }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SearchHeader() }
        item { SearchField(query) { query = it } }

        // The automatic row is hidden while a search is active.
        if (q.isEmpty()) {
            item { AutoPickRow(state, premium, choose) }
        }

        if (free.isNotEmpty()) {
            // For premium users the free servers are not a limited tier, so the section gets a
            // neutral title.
            item { SectionHeader(if (premium) "All locations" else "Free locations") }
            // Compose requires keys to be unique across the whole list, so server ids must not
            // repeat; keying by id keeps each row tied to its server when filtering shifts
            // positions.
            items(free, key = { it.id }) { srv ->
                ServerRow(srv, state.selectedServerId == srv.id) { choose(srv.id) }
            }
        }
        if (paid.isNotEmpty()) {
            // The lock icon only appears for users without premium.
            item { SectionHeader("Premium locations", showLock = !premium) }
            items(paid, key = { it.id }) { srv ->
                ServerRow(srv, state.selectedServerId == srv.id) {
                    // A locked row leads to the upsell instead of selecting; unlocked premium rows
                    // select like free ones.
                    if (srv.locked) openPremium() else choose(srv.id)
                }
            }
        }
        // Shown whenever filtering leaves nothing, which also covers an empty server list.
        if (servers.isEmpty()) item { EmptyState(q) }
    }
}

@Composable
private fun ServerRow(s: ServerItem, selected: Boolean, onClick: () -> Unit) {
    // Locked rows stay tappable even when unavailable so the tap can still reach openPremium; an
    // unavailable unlocked row gets a null onClick.
    val enabled = s.available || s.locked
    Panel(
        onClick = if (enabled) onClick else null,
        borderColor = if (selected) C.green else C.border,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlagBadge(s.countryCode, 40.dp, highlighted = s.premium)
            Spacer(Modifier.width(14.dp))

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Falls back to the server name when the country is blank.
                Text(
                    s.country.ifBlank { s.name },
                    color = if (enabled) C.text else C.faint,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Blank parts are dropped, so city "Paris" with a blank name gives "Paris" and no
                // stray separator.
                val place = listOf(s.city, s.name).filter { it.isNotBlank() }.joinToString(" · ")
                // The branches are checked in order, so locked wins over unavailable, and load
                // only matters for usable servers: 49 is "Low load", 50 and 79 are "Medium load",
                // 80 is "Busy".
                val status = when {
                    s.locked -> "Premium only"
                    !s.available -> "Full or under maintenance"
                    s.load < 50 -> "Low load"
                    s.load < 80 -> "Medium load"
                    else -> "Busy"
                }
                // With no place text the status stands alone instead of starting with a separator.
                Text(
                    if (place.isBlank()) status else "$place · $status",
                    fontSize = 12.sp,
                    style = T.small,
                )
            }

            // The lock takes precedence, so a locked row never shows the check mark even if its id
            // is selected.
            if (s.locked) {
                Ico(R.drawable.ic_lock, C.gold, size = 18.dp, label = "Premium")
            } else if (selected) {
                Ico(R.drawable.ic_check, C.greenLight, size = 20.dp, label = "Selected")
            }
        }
    }
}

@Composable
private fun SearchHeader() {
    Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Locations", style = T.display)
        Text("Choose where your connection comes out.", color = C.muted, style = T.body)
    }
}

@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    InputField("Search country or city", query, onChange, leadingIcon = R.drawable.ic_search)
}

/** "Best location": no server of your own, the server picks the fastest one for this account. */
@Composable
private fun AutoPickRow(state: AppState, premium: Boolean, choose: (Int?) -> Unit) {
    // A null selection means automatic choice, so this row is highlighted exactly when no server
    // id is stored.
    val selected = state.selectedServerId == null
    // Always clickable and passes null through the shared callback, clearing any chosen server.
    Panel(onClick = { choose(null) }, borderColor = if (selected) C.green else C.border) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(C.greenDim), contentAlignment = Alignment.Center) {
                Ico(R.drawable.ic_bolt, C.greenLight, 20.dp)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Best location", color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (premium) "The fastest server for you" else "The fastest free server for you",
                    color = Sage, fontSize = 12.sp, style = T.small,
                )
            }
            if (selected) Ico(R.drawable.ic_check, C.greenLight, size = 20.dp, label = "Selected")
        }
    }
}

@Composable
private fun SectionHeader(text: String, showLock: Boolean = false) {
    Row(Modifier.padding(top = 12.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(text)
        // The spacer is added only with the icon, so headers without a lock get no trailing gap.
        if (showLock) {
            Spacer(Modifier.width(6.dp))
            Ico(R.drawable.ic_lock, C.gold, 12.dp)
        }
    }
}

@Composable
private fun EmptyState(query: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ico(R.drawable.ic_globe, C.faint, 40.dp)
        // The query shown is the trimmed text used for filtering.
        Text("No locations match \"$query\"", style = T.heading, textAlign = TextAlign.Center)
        Text("Try a country, a city or a server name.", style = T.small, textAlign = TextAlign.Center)
    }
}
