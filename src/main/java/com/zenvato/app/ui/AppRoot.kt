/*
 * Chooses which top-level screen to show (signed-out content, a loading/error splash, or the
 * signed-in app) and stacks the signed-in app's panels, banner and bottom sheets over its tabs.
 * AppState supplies live values and one-shot flags such as premiumNeeded, openNotices,
 * sessionEnded and justUpgraded; the effects here consume those flags by setting them back to
 * false. The tab and the two panel flags are saveable MutableState objects, passed as objects to
 * the content wrappers. Side effects are keyed so they rerun only when sign-in, account loading or
 * the banner changes. While signed in, notices reload every minute.
 */
package com.zenvato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState
import com.zenvato.app.BuildConfig
import com.zenvato.app.Conn
import com.zenvato.app.R
import com.zenvato.app.data.Notice
import kotlinx.coroutines.delay

@Composable
fun AppRoot(state: AppState, onConnect: () -> Unit, onReady: () -> Unit) {
    // Which main tab is showing, and which panels sit over it.
    // Held as MutableState so the wrapper classes below share and write the same values.
    val tabState = rememberSaveable { mutableStateOf(Tab.Vpn) }
    // rememberSaveable keeps these across activity recreation, such as a rotation, as well as
    // recomposition.
    val premiumOpenState = rememberSaveable { mutableStateOf(false) }
    val noticesOpenState = rememberSaveable { mutableStateOf(false) }
    // These delegates read and write the same state objects that are handed to the wrappers below,
    // so a write from either side is seen by both.
    var tab by tabState
    var premiumOpen by premiumOpenState
    var noticesOpen by noticesOpenState
    // Auto-connect runs at most once per sign-in.
    var autoConnectDone by rememberSaveable { mutableStateOf(false) }

    // A null boot means the account has not loaded yet; the effects below key on boot != null, so
    // they rerun only when loading starts or finishes, not on every new boot value.
    val boot = state.boot
    val link = LocalUriHandler.current

    // A request from elsewhere in the app to show the subscription panel.
    LaunchedEffect(state.premiumNeeded) {
        // Setting the flag back to false consumes the request, so the panel does not reopen after
        // the user closes it; rerunning on the change to false does nothing.
        if (state.premiumNeeded) {
            premiumOpen = true
            state.premiumNeeded = false
        }
    }
    // Once the account has loaded, connect automatically if the user asked for it.
    LaunchedEffect(boot != null) {
        // Because the flag is set before checking the conditions, a failed check still uses up the
        // one attempt. For example, with autoConnect true but the app disabled, no later reload
        // connects. Only sign-out clears the flag.
        if (boot != null && !autoConnectDone) {
            autoConnectDone = true
            if (state.autoConnect && state.conn == Conn.Disconnected && boot.app.enabled) {
                onConnect()
            }
        }
    }
    // Signing out resets the navigation; while signed in, notices are reloaded every minute.
    LaunchedEffect(state.signedIn) {
        // On sign-out the navigation returns to its starting values, so the next sign-in begins on
        // the VPN tab with no panel open.
        if (!state.signedIn) {
            tab = Tab.Vpn
            premiumOpen = false
            noticesOpen = false
            autoConnectDone = false
        }
        // The loop runs in this effect's coroutine; when signedIn changes, Compose cancels it,
        // normally during the delay, so polling stops at sign-out. While signed out the loop body
        // never runs.
        while (state.signedIn) {
            state.loadNotices()
            delay(60_000)
        }
    }

    // A request to open the notices, honoured once the account has loaded.
    LaunchedEffect(state.openNotices, boot != null) {
        // Keyed on both values, so a request that arrives before the account loads is held and
        // honoured when boot becomes non-null. The premium panel is closed because it is drawn
        // above the notices panel and would cover it.
        if (state.openNotices && boot != null) {
            noticesOpen = true
            premiumOpen = false
            state.openNotices = false
        }
    }
    // The account has finished loading, now the splash screen can go.
    LaunchedEffect(boot != null) { if (boot != null) onReady() }
    // The banner dismisses itself after a few seconds.
    LaunchedEffect(state.banner) {
        // A new banner value cancels the pending delay and starts a fresh 8-second timer, so only
        // the latest banner's timer clears it.
        if (state.banner != null) { delay(8_000); state.banner = null }
    }
    // A notice's single action.
    val openNotice: (Notice) -> Unit = { n ->
        state.banner = null
        if (n.action == "premium" && !state.isPremium) {
            // Only a non-premium user is sent to the subscription panel; for a premium user a
            // "premium" action falls to the last branch.
            noticesOpen = false
            premiumOpen = true
        } else if (n.action == "link" && n.link.startsWith("https://")) {
            // Links open only with an https scheme; any exception from openUri is swallowed so the
            // tap does nothing instead of crashing.
            try { link.openUri(n.link) } catch (_: Exception) {}
        } else {
            // Any other action, including an unknown one or a link that is not https, opens the
            // notices panel.
            noticesOpen = true
        }
    }

    // The cutout inset is applied once at the root for every stage; status and navigation bar
    // padding is applied further in by each screen.
    Box(Modifier.fillMaxSize().background(C.bg).windowInsetsPadding(WindowInsets.displayCutout)) {
        // Example: signed out gives 0 whatever boot is; signed in with boot null gives 1, the
        // splash; signed in with boot loaded gives 2.
        val stage = when {
            !state.signedIn -> 0
            boot == null -> 1
            else -> 2
        }
        AnimatedContent(
            targetState = stage,
            transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(160)) },
            label = "stage",
        ) { route ->
            Box(Modifier.fillMaxSize()) {
                // During the fade, AnimatedContent still composes the previous route, which can be
                // stale. Checking the live values as well means the last branch runs only when the
                // user is signed in and boot is non-null, which the smart cast there needs.
                if (route == 0 || !state.signedIn) {
                    // Signed-out screens.
                    Centered(maxWidth = 520.dp) { AppRootAuthContent(state)() }
                } else if (route == 1 || boot == null) {
                    Splash(state)
                } else {
                    // A minimum version above the installed build's replaces the whole signed-in app
                    // with the update prompt.
                    if (boot.app.minVersion > BuildConfig.VERSION_CODE) {
                        // Unsupported version: the whole app is the update prompt, nothing else.
                        UpdateRequired(boot.app.downloadUrl)
                    } else {
                        // Back closes the open panel first, then returns to the VPN tab.
                    val overPanel = premiumOpen || noticesOpen || tab != Tab.Vpn
                    // Enabled only while something sits over the VPN tab, so otherwise back goes
                    // to the system. The order matches drawing order, so the panel on top closes
                    // first.
                    BackHandler(overPanel) {
                        if (premiumOpen) {
                            premiumOpen = false
                        } else if (noticesOpen) {
                            noticesOpen = false
                        } else {
                            tab = Tab.Vpn
                        }
                    }
                    // One lambda serves both layouts, so exactly one layout composes the tab
                    // content.
                    val tabs: @Composable () -> Unit = {
                        TabsContent(tabState, state, boot, onConnect, premiumOpenState, noticesOpenState)()
                    }
                    // Landscape phone: a side rail instead of the bottom bar.
                    val landscape = isLandscapePhone()
                    // In landscape the navigation bar may sit at the side, so the content box
                    // takes navigation bar padding itself; in portrait the bottom bar applies it
                    // instead.
                    if (landscape) Row(Modifier.fillMaxSize().statusBarsPadding()) {
                        SideBar(tab) { tab = it }
                        Box(Modifier.weight(1f).fillMaxHeight().navigationBarsPadding()) {
                            tabs()
                        }
                    } else Column(Modifier.fillMaxSize().statusBarsPadding()) {
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            tabs()
                        }
                        BottomBar(tab) { tab = it }
                    }
                    // Children later in the Box draw on top, so the order is tabs, notices panel,
                    // premium panel, banner and sheets. The offset of it / 6 starts the panel a
                    // sixth of its height below its place; a 600 px panel starts 100 px down.
                    AnimatedVisibility(
                        visible = noticesOpen,
                        enter = slideInVertically(tween(260)) { it / 6 } + fadeIn(tween(200)),
                        exit = slideOutVertically(tween(200)) { it / 6 } + fadeOut(tween(160)),
                    ) { with(NoticesAnimatedContent(state, noticesOpenState, openNotice)) { invoke() } }

                    // Declared after the notices panel, so it covers that panel if both are open.
                    // It slides from a fifth of its height below.
                    AnimatedVisibility(
                        visible = premiumOpen,
                        enter = slideInVertically(tween(280)) { it / 5 } + fadeIn(tween(220)),
                        exit = slideOutVertically(tween(220)) { it / 5 } + fadeOut(tween(180)),
                    ) { with(PremiumAnimatedContent(state, boot, premiumOpenState)) { invoke() } }

                    // The in-app notice banner, hidden while the notices panel is open.
                    AnimatedVisibility(
                        visible = state.banner != null && !noticesOpen,
                        modifier = Modifier.align(Alignment.TopCenter),
                        enter = slideInVertically(tween(280)) { -it } + fadeIn(),
                        exit = slideOutVertically(tween(220)) { -it } + fadeOut(),
                    ) {
                        // The content stays composed through the exit animation after banner turns
                        // null; the layer keeps showing the last banner until it has slid away.
                        with(NoticeBannerLayer(state, openNotice)) { invoke() }
                    }

                    // The session has ended; not shown while the subscription panel is already open.
                    Overlay(state.sessionEnded && !premiumOpen, onDismiss = { state.sessionEnded = false }) {
                        // Opening the premium panel hides this sheet without clearing
                        // sessionEnded, so the sheet returns once the premium panel closes.
                        SessionEndedLayer(boot, state, premiumOpenState, onConnect)()
                    }

                    // Confirmation after a successful upgrade.
                    Overlay(state.justUpgraded, onDismiss = { state.justUpgraded = false }) {
                        // Not gated on any panel and declared last, so it draws above everything
                        // else in this stage.
                        UpgradedLayer(state, premiumOpenState)()
                    }
                }
                }
            }
        }
    }
}

/** A bottom sheet over a dark backdrop; tapping the backdrop dismisses it. */
@Composable
private fun Overlay(visible: Boolean, onDismiss: () -> Unit, sheet: @Composable () -> Unit) {
    // The backdrop fades with this visibility, and the inner sheet's animateEnterExit runs on the
    // same transition, so sheet and backdrop enter and leave together.
    AnimatedVisibility(visible = visible, enter = fadeIn(tween(200)), exit = fadeOut(tween(180))) {
        // The backdrop is black at about 70% opacity; indication = null drops the ripple on it.
        Box(
            Modifier.fillMaxSize().background(Color(0xB3000000)).clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onDismiss,
            ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Slides up from the bottom edge; the sheet itself swallows taps so its own
            // buttons don't dismiss it.
            Box(
                Modifier.animateEnterExit(
                    enter = slideInVertically(tween(300)) { it },
                    exit = slideOutVertically(tween(200)) { it },
                ).clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {},
                ),
            ) { sheet() }
        }
    }
}

/** Shown while the account loads, or if loading fails, with retry and sign-out. */
@Composable
private fun Splash(state: AppState) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val error = state.loadError
        LaunchedEffect(error) { // brief pause, then quietly retry
            // The effect restarts only when the error value changes; if a retry fails with an
            // equal value, this effect schedules no further automatic retry. Leaving the splash
            // cancels a pending delay.
            if (error != null) {
                delay(4_000)
                state.refresh()
            }
        }
        if (error == null) {
            CircularProgressIndicator(color = C.green, strokeWidth = 3.dp)
        } else {
            Ico(R.drawable.ic_globe, C.faint, 44.dp)
            Spacer(Modifier.height(16.dp))
            Text("Can't load your account", style = T.title, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                error, color = C.muted, style = T.body,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The manual retry calls the same refresh as the automatic one above.
            PrimaryButton("Try again", onClick = { state.refresh() }, loading = state.loading)
            Spacer(Modifier.height(8.dp))
            // clickable comes before padding, so the 12 dp padding is part of the tap area.
            Text(
                "Sign out",
                color = C.muted, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                modifier = Modifier.clickable { state.signOut() }.padding(12.dp),
            )
        }
    }
}

/** Force-update screen, shown instead of the entire app when the minimum version is above this build. */
@Composable
private fun UpdateRequired(url: String) {
    val link = LocalUriHandler.current
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ico(R.drawable.ic_shield_check, C.green, 48.dp)
        Spacer(Modifier.height(16.dp))
        Text("Update needed", style = T.title)
        Spacer(Modifier.height(8.dp))
        Text(
            "This version of the app is no longer supported. Please install the latest version to keep connecting.",
            color = C.muted, style = T.body, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // A blank download URL falls back to a fixed address; exceptions from openUri are ignored.
        PrimaryButton("Get the update", onClick = {
            try { link.openUri(url.ifBlank { "https://app-site.example" }) } catch (_: Exception) { }
        })
    }
}

// -----------------------------------------------------------------------------------------
// Bottom tab bar
// -----------------------------------------------------------------------------------------

/** Bottom tab bar. */
@Composable
private fun BottomBar(tab: Tab, onSelect: (Tab) -> Unit) {
    // A 1 dp border line sits above the items on the same surface colour.
    Column(Modifier.fillMaxWidth().background(C.surface)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.border))
        // Navigation bar padding sits inside the coloured column, so the background extends under
        // the system bar while the items stay above it. IntrinsicSize.Min gives the row the
        // tallest item's height, at least 64 dp, and fillMaxHeight stretches every item to it.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().heightIn(min = 64.dp)
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights give each item a third of the width, and the whole slot is its tap
            // area.
            BarItem("VPN", R.drawable.ic_shield, tab == Tab.Vpn, Modifier.weight(1f).fillMaxHeight()) { onSelect(Tab.Vpn) }
            BarItem("Locations", R.drawable.ic_globe, tab == Tab.Locations, Modifier.weight(1f).fillMaxHeight()) { onSelect(Tab.Locations) }
            BarItem("Account", R.drawable.ic_user, tab == Tab.Account, Modifier.weight(1f).fillMaxHeight()) { onSelect(Tab.Account) }
        }
    }
}

/** Side rail for landscape phones. */
@Composable
private fun SideBar(tab: Tab, onSelect: (Tab) -> Unit) {
    Row(Modifier.fillMaxHeight().background(C.surface)) {
        // IntrinsicSize.Max makes the rail as wide as its widest item, at least 84 dp; each item's
        // weight takes a third of the height.
        Column(
            Modifier.fillMaxHeight().widthIn(min = 84.dp).width(IntrinsicSize.Max)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BarItem("VPN", R.drawable.ic_shield, tab == Tab.Vpn, Modifier.weight(1f).fillMaxWidth()) { onSelect(Tab.Vpn) }
            BarItem("Locations", R.drawable.ic_globe, tab == Tab.Locations, Modifier.weight(1f).fillMaxWidth()) { onSelect(Tab.Locations) }
            BarItem("Account", R.drawable.ic_user, tab == Tab.Account, Modifier.weight(1f).fillMaxWidth()) { onSelect(Tab.Account) }
        }
        // A 1 dp divider on the rail's right edge separates it from the content.
        Box(Modifier.fillMaxHeight().width(1.dp).background(C.border))
    }
}

@Composable
private fun BarItem(label: String, icon: Int, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val color = if (selected) C.greenLight else C.muted
    // The caller's modifier carries the weight and fill, and clickable comes before padding, so
    // the tap area spans the whole slot.
    Column(
        modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ico(icon, color, 22.dp)
        Spacer(Modifier.height(4.dp))
        // A single line stops long labels from wrapping, which would change the intrinsic sizes
        // the bars measure.
        Text(
            label, color = color, fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
