/*
 * Shows the session-ended sheet and builds its three callbacks, each of which first sets
 * state.sessionEnded to false. Upgrade then sets premiumOpen to true. Reconnect then calls
 * onConnect. Close does nothing beyond clearing the flag.
 */
package com.zenvato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

internal class SessionEndedLayer(
    private val boot: Bootstrap,
    private val state: AppState,
    private val premiumOpen: MutableState<Boolean>,
    private val onConnect: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        val onUpgrade = remember(state, premiumOpen) {
            { state.sessionEnded = false; premiumOpen.value = true }
        }
        // onConnect is a remember key, so a new connect callback from the caller replaces the
        // cached lambda.
        val onConnectAndClose = remember(state, onConnect) {
            { state.sessionEnded = false; onConnect() }
        }
        val onClose = remember(state) {
            { state.sessionEnded = false }
        }
        SessionEndedSheet(
            boot = boot,
            onPremium = onUpgrade,
            onReconnect = onConnectAndClose,
            onClose = onClose,
        )
    }
}
