/*
 * Shows the upgrade confirmation sheet. Closing it clears state.justUpgraded and also sets
 * premiumOpen to false, so both flags are reset together.
 */
package com.zenvato.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenvato.app.AppState

internal class UpgradedLayer(
    private val state: AppState,
    private val premiumOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClose = remember(state, premiumOpen) {
            { state.justUpgraded = false; premiumOpen.value = false }
        }
        UpgradedSheet(onClose)
    }
}
