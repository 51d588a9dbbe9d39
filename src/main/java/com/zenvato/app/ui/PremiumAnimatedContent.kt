/*
 * Shows the premium screen inside an animated visibility scope, centred on the app background with
 * 820.dp passed to Centered. It forwards the app state and bootstrap data unchanged. Its only exit
 * is onClose, which sets the shared premiumOpen flag to false.
 */
package com.zenvato.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

internal class PremiumAnimatedContent(
    private val state: AppState,
    private val boot: Bootstrap,
    private val premiumOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Centered(Modifier.background(C.bg),
            820.dp) {
            // Keyed on the flag object, so the same lambda is reused until a different
            // MutableState is supplied.
            val onClose = remember(premiumOpen) { { premiumOpen.value = false } }
            PremiumScreen(
                state = state,
                boot = boot,
                onClose = onClose,
            )
        }
    }
}
