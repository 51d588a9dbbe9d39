/*
 * Builds the Premium benefits list as a padded column of Benefit rows. The subtitles are filled in
 * from the free session minutes, the number of locked servers and the bootstrap config, and two
 * rows appear only when that config enables them.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenvato.app.data.Bootstrap

/**
 * List of Premium benefits. Rows for daily session limits and protocol choice
 * only appear when the bootstrap config enables them.
 */
@Composable
fun BenefitsContent(minutes: Int?, lockedCount: Int, boot: Bootstrap) {
    Column(
        Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When minutes is null, the row falls back to the generic subtitle; otherwise it quotes
        // the free-session limit.
        Benefit(
            "No session time limit",
            minutes?.let { "Free sessions end after ${minutesText(it)}" }
                ?: "Stay connected as long as you like",
        )
        // A count of 1 gives "Including 1 Premium-only server" and 3 gives "servers"; a count of
        // zero or below shows the generic line.
        Benefit(
            "All locations",
            if (lockedCount > 0) "Including $lockedCount Premium-only ${if (lockedCount == 1) "server" else "servers"}"
            else "Every server we run, as soon as it is added",
        )
        // The row is left out entirely when sessionsPerDay is zero or negative.
        if (boot.sessionsPerDay > 0) {
            Benefit(
                "Connect as often as you like",
                "Free accounts get ${boot.sessionsPerDay} ${if (boot.sessionsPerDay == 1) "session" else "sessions"} a day",
            )
        }
        // This row is shown only when boot.app.stealth is true.
        if (boot.app.stealth) {
            Benefit("Choose your protocol", "WireGuard for speed or V2Ray for blocked networks. Free picks automatically")
        }
        Benefit("One account everywhere", "Premium also applies on ourservice.example")
    }
}
