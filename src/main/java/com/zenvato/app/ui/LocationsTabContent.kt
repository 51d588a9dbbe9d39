/*
 * Wraps the locations screen as a no-argument composable object. Its back action writes Vpn into
 * the shared tab state, and its trailing callback raises the premium-open flag.
 */
package com.zenvato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

/** Содержимое вкладки «Локации». */
internal class LocationsTabContent(
    private val state: AppState,
    private val bootstrap: Bootstrap,
    private val tabState: MutableState<Tab>,
    private val premiumOpenState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The trailing lambda fills LocationsScreen's last parameter. It only sets the premium
        // flag and leaves the current tab unchanged.
        LocationsScreen(
            state = state,
            boot = bootstrap,
            onPicked = { tabState.value = Tab.Vpn },
        ) { premiumOpenState.value = true }
    }
}
