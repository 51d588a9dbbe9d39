/*
 * Adapts the account screen into a no-argument composable object whose only outward effect is
 * setting the shared premium-open flag to true.
 */
package com.zenvato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

/** Содержимое вкладки «Аккаунт». */
internal class AccountTabContent(
    private val state: AppState,
    private val bootstrap: Bootstrap,
    private val premiumOpenState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // State and bootstrap pass through unchanged, and the trailing lambda fills the screen's
        // last parameter.
        AccountScreen(state, bootstrap) { premiumOpenState.value = true }
    }
}
