package com.zenvato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenvato.app.AppState
import com.zenvato.app.R
import com.zenvato.app.data.Notice

/** The notices from support, newest first; opening the screen marks them read. */
@Composable
fun NoticesScreen(state: AppState, onClose: () -> Unit, onOpen: (Notice) -> Unit) {
    // Read before marking, so the ones that were new stay marked while the screen is open.
    val seen = remember { state.lastSeenNotice }
    LaunchedEffect(state.notices) { state.markNoticesRead() }

    Column(
        Modifier
            .fillMaxSize()
            .clickable(remember { MutableInteractionSource() }, null) {} // swallow taps
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TopButton(onClose) { Ico(R.drawable.ic_back, C.soft, 20.dp, label = "Back") }
            Spacer(Modifier.width(12.dp))
            Text("Notices", style = T.title)
        }
        if (state.notices.isEmpty()) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Ico(R.drawable.ic_bell, C.faint, 44.dp)
                Text("No notices yet", style = T.title)
                Text("Messages from ZenvaTo support show up here.", color = C.muted, style = T.body, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(state.notices, key = { it.id }) { n ->
                    val unread = n.id > seen
                    Panel(onClick = { onOpen(n) }, borderColor = if (unread) C.green else C.border) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(n.title, style = T.heading, modifier = Modifier.weight(1f))
                                if (unread) Box(Modifier.size(8.dp).clip(CircleShape).background(C.greenLight))
                            }
                            Text(n.body, color = C.soft, style = T.body)
                            // A sent time that doesn't parse is left out.
                            premiumUntil(n.sentAt)?.let { Text(it, color = C.faint, style = T.small) }
                        }
                    }
                }
            }
        }
    }
}
