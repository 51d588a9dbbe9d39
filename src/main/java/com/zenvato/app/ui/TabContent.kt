/*
 * Renders one tab's body for AnimatedContent. It picks the screen from the tab value passed in
 * rather than from tabState, so the outgoing and incoming content each draw their own tab during a
 * transition. Screens get callbacks that only write the shared MutableState holders, which
 * TabsContent reads to start the next switch.
 */
package com.zenvato.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

/**
 * Контент одной вкладки внутри AnimatedContent: «Vpn» — главный экран,
 * «Локации» и «Аккаунт» — свои экраны по центру.
 */
internal class TabContent(
    private val state: AppState,
    private val bootstrap: Bootstrap,
    private val onConnect: () -> Unit,
    private val tabState: MutableState<Tab>,
    private val premiumOpenState: MutableState<Boolean>,
    private val noticesOpenState: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, Tab) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        shown: Tab,
    ) {
        when (shown) {
            // Home's callbacks only flip state: opening locations writes the tab, while the plan
            // and notices actions raise their open flags.
            Tab.Vpn -> HomeScreen(
                state = state,
                bootstrap = bootstrap,
                onConnect = onConnect,
                onOpenLocations = { tabState.value = Tab.Locations },
                onOpenPlan = { premiumOpenState.value = true },
                onOpenNotices = { noticesOpenState.value = true },
            )
            // A fresh wrapper object is built on each call; it holds only the references passed
            // in.
            Tab.Locations -> Centered { LocationsTabContent(state, bootstrap, tabState, premiumOpenState)() }
            // Account receives no tabState, so it cannot switch tabs by itself.
            Tab.Account -> Centered { AccountTabContent(state, bootstrap, premiumOpenState)() }
        }
    }
}
