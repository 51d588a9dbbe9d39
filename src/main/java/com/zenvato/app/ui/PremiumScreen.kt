/*
 * Renders the full-screen Premium page and two bottom sheets: one for when a free session ends and
 * one confirming an upgrade. All of them read from the same `Bootstrap` data. On the Premium page,
 * `boot.user.premium` decides whether the user sees plan tiles, a Continue button and a refresh
 * link, or a thank-you message and a Done button. A plan tap only updates the saved `chosen`
 * index, while Continue hands `boot.premiumUrl` to the checkout object. The page lays out the same
 * content blocks either in one scrolling column or, on a landscape phone, in two independently
 * scrolling columns. Both sheets share the private `Sheet` shell for shape, insets and scrolling.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState
import com.zenvato.app.R
import com.zenvato.app.billing.Checkout
import com.zenvato.app.billing.PremiumCheckout
import com.zenvato.app.data.Bootstrap
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Full-screen premium page. */
@Composable
fun PremiumScreen(state: AppState, boot: Bootstrap, onClose: () -> Unit) {
    // Read here during composition because the Continue click lambda needs a `Context` and cannot
    // read the composition local itself.
    val context = LocalContext.current
    // `remember` calls `Checkout.get()` once while this screen stays in composition, not on every
    // recomposition.
    val checkout: PremiumCheckout = remember { Checkout.get() }
    // Index into `boot.plans`, starting at the first plan. `rememberSaveable` keeps the choice
    // across configuration changes such as the rotation that switches the layout.
    var chosen by rememberSaveable { mutableStateOf(0) }
    // This single flag decides the top-bar link, the header wording, whether prices show, and
    // which buttons appear.
    val isPremium = boot.user.premium
    val minutes = boot.sessionMinutes
    // Counts the servers flagged premium and passes the number to `BenefitsContent`.
    val lockedCount = boot.servers.count { it.premium }

    // The background comes before `systemBarsPadding`, so the colour also fills behind the system
    // bars while the content is inset.
    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .clickable(remember { MutableInteractionSource() }, null) {} // swallow taps
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // ── top bar ──
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Close always calls `onClose`, for premium and free users alike.
            TopButton(onClose) { Ico(R.drawable.ic_close, C.soft, 20.dp, label = "Close") }
            Spacer(Modifier.width(12.dp))
            // Only free users get the link. Its `weight(1f)` takes the rest of the row, so
            // `TextAlign.End` pushes the text to the right edge. The label switches to "Checking…"
            // while `state.loading` is true.
            if (!isPremium) {
                // The "refresh" affordance — checks whether payment landed.
                Text(
                    if (state.loading) "Checking…" else "Already Premium? Refresh",
                    color = C.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { state.refresh() }
                        .padding(vertical = 12.dp, horizontal = 4.dp),
                    textAlign = TextAlign.End,
                )
            }
        }

        // Landscape phone re-flows to a two-column layout. Header + benefits
        // stay together on the left; the PRICE moves to the RIGHT column so
        // it sits just above the payment button.
        val landscape = isLandscapePhone()

        // ── crown + pitch (shared) ──
        val header: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Gold crown badge. The same 56dp badge reappears in `UpgradedSheet`.
                Box(
                    Modifier.size(56.dp).clip(RoundedCornerShape(18.dp)).background(C.gold),
                    contentAlignment = Alignment.Center,
                ) { Ico(R.drawable.ic_crown, C.onGold, 30.dp) }

                // The title depends only on `isPremium`, so it flips as soon as
                // `boot.user.premium` changes.
                Text(
                    if (isPremium) "You're Premium" else "ZenvaTo Premium",
                    color = C.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp,
                )
                Text(
                    if (isPremium) {
                        // A null from `premiumUntil` (blank or unparseable timestamp) falls back
                        // to the sentence without an end date.
                        premiumUntil(boot.user.premiumUntil)
                            ?.let { "Active until $it. Thank you for supporting ZenvaTo." }
                            ?: "Your Premium plan is active. Thank you for supporting ZenvaTo."
                    } else "Connect once and stay connected.",
                    color = C.muted, style = T.body,
                )
            }
        }

        // ── benefits ──
        val benefitsPanel: @Composable () -> Unit = {
            Panel { BenefitsContent(minutes, lockedCount, boot) }
        }

        // ── price (free users only) ──
        val price: @Composable () -> Unit = {
            if (!isPremium) {
                // Only free users reach this block, so premium users see no plan tiles in either
                // layout.
                val plans = boot.plans
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The selected index is `chosen` clamped to 0..size-1. For example, a saved
                    // `chosen` of 3 with two plans highlights plan 1. `coerceAtLeast(0)` keeps the
                    // range valid when the list is empty.
                    plans.forEachIndexed { i, plan ->
                        val selected = i == chosen.coerceIn(0, (plans.size - 1).coerceAtLeast(0))
                        // `clip` comes before background, border and `clickable`, so the fill,
                        // outline and ripple all follow `CardShape`. Tapping stores `i`, and the
                        // recomposition moves the highlight.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CardShape)
                                .background(if (selected) C.goldDim else C.surface)
                                .border(if (selected) 2.dp else 1.dp, if (selected) C.gold else C.border, CardShape)
                                .clickable { chosen = i }
                                .padding(16.dp),
                        ) {
                            // Radio-style ring whose inner 10dp dot is drawn only for the selected
                            // tile.
                            Box(
                                Modifier
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .border(2.dp, if (selected) C.gold else C.track, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(C.gold)) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(plan.name, style = T.heading)
                                // The period line is left out when blank, so such a tile shows
                                // only its name and price.
                                if (plan.period.isNotBlank()) Text(plan.period, style = T.small, color = C.goldSoft)
                            }
                            // The price string is shown exactly as it comes in the plan data, with
                            // no formatting.
                            Text(plan.price, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = C.text)
                        }
                    }
                }
            }
        }

        // ── actions ──
        val actions: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Premium users get only Done, which calls `onClose` just like the top-bar close
                // button.
                if (isPremium) {
                    PrimaryButton("Done", onClick = onClose, color = C.gold, contentColor = C.onGold)
                } else {
                    // Continue passes the captured `context` and `boot.premiumUrl` to
                    // `checkout.start`.
                    PrimaryButton("Continue", onClick = { checkout.start(context, boot.premiumUrl) }, color = C.gold, contentColor = C.onGold)
                    // Shows the checkout's `note` text centred under the button.
                    Text(checkout.note, style = T.small, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }

        // ── content ──
        if (landscape) {
            // Two equal columns: long pages scroll INSIDE their own column
            // rather than the page. Right column holds price → actions.
            Row(
                Modifier.weight(1f).padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The Row's `weight(1f)` bounds the height and `fillMaxHeight` passes it down,
                // giving `verticalScroll` a finite height. Each column has its own scroll state,
                // so the two sides scroll separately.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    header()
                    benefitsPanel()
                }
                // The right column holds price then actions, so the Continue button sits directly
                // under the plan tiles.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    price()
                    actions()
                }
            }
        } else {
            // `weight(1f)` limits the scrolling column to the height left after the top bar and
            // the actions box. Without it, tall content could push the buttons off screen.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                header()
                benefitsPanel()
                // Price comes last inside the scroll, and the actions are placed after this column
                // so they stay pinned.
                price()
            }
            // Actions sit below the scrolling content, outside the scroll.
            Box(Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) { actions() }
        }
    }
}

/**
 * One benefit line: a gold check icon, a bold title, and small detail text beneath, aligned to the
 * top.
 */
@Composable
internal fun Benefit(title: String, detail: String) {
    Row(verticalAlignment = Alignment.Top) {
        Ico(R.drawable.ic_check, C.gold, 22.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(detail, style = T.small)
        }
    }
}

/** Formats the premium expiry timestamp for display; null when blank or unparseable. */
fun premiumUntil(iso: String): String? =
    try {
        // Blank input returns null before any parse is attempted.
        if (iso.isBlank()) {
            null
        } else {
            // `OffsetDateTime.parse` needs an ISO-8601 timestamp with an offset. The date is shown
            // in that offset, not the device zone. The month abbreviation follows the default
            // locale.
            OffsetDateTime.parse(iso)
                .format(DateTimeFormatter.ofPattern("d MMM yyyy"))
        }
    } catch (_: Exception) {
        // Any parse or format failure yields null, which callers treat as "no date".
        null
    }

/** The sheet shown when a free session ends. */
@Composable
fun SessionEndedSheet(
    boot: Bootstrap,
    onPremium: () -> Unit,
    onReconnect: () -> Unit,
    onClose: () -> Unit,
) {
    // The children go into the `Sheet` column and so get its 16dp spacing.
    Sheet {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(18.dp)).background(C.chip),
            contentAlignment = Alignment.Center,
        ) { Ico(R.drawable.ic_clock, C.orange, 28.dp) }

        // When `boot.sessionMinutes` is null, the session-length sentence is dropped and only the
        // reconnect advice remains.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Your free session ended", style = T.title)
            Text(
                (boot.sessionMinutes?.let { "Free sessions last ${minutesText(it)}. " } ?: "") +
                    "You can reconnect now, or go Premium and stay connected without a limit.",
                color = C.muted,
                style = T.body,
            )
        }

        // Tapping the card calls `onPremium`. The caller decides what that opens.
        UpgradeCard("Go Premium", "No time limit · all locations", onPremium, Modifier, true)
        // Calls `onReconnect`. The sheet does not close itself.
        PrimaryButton("Reconnect for free", onClick = onReconnect)
        // `clip` comes before `clickable`, so the ripple of this "Not now" link has rounded
        // corners. The tap calls `onClose`.
        Text(
            "Not now",
            color = C.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onClose() }.padding(12.dp),
        )
    }
}

/** Confirmation after a successful payment. */
@Composable
fun UpgradedSheet(onClose: () -> Unit) {
    // Static confirmation with no data inputs. Its only action is the Great button.
    Sheet {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(18.dp)).background(C.gold),
            contentAlignment = Alignment.Center,
        ) { Ico(R.drawable.ic_crown, C.onGold, 30.dp) }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Welcome to Premium", style = T.title)
            Text(
                "Your payment arrived. The time limit is gone and every location is unlocked.",
                color = C.muted,
                style = T.body,
            )
        }

        // Great is the only way out defined here, and it calls `onClose`.
        PrimaryButton("Great", onClick = onClose, color = C.gold, contentColor = C.onGold)
    }
}

/** Shared bottom-sheet shell; scrolls when its content overflows. */
@Composable
private fun Sheet(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The status-bar inset keeps the top below the status bar, and
    // the width is capped at 520dp before filling. Clip and background come before the scroll, so
    // the rounded surface stays fixed while content scrolls. The navigation-bar inset and padding
    // come after the scroll, so the last items can scroll clear of the navigation bar.
    Column(
        Modifier
            .statusBarsPadding()
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(C.surface)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A 44×5dp grab handle centred at the top of every sheet, drawn before the caller's
        // content.
        Box(Modifier.align(Alignment.CenterHorizontally).width(44.dp).height(5.dp).clip(RoundedCornerShape(3.dp)).background(C.track))
        // `content` runs in this `ColumnScope`, so callers can use Column-only modifiers like
        // `align`.
        content()
    }
}
