/*
 * Shows the notices list inside an animated visibility scope, centred on the app background and
 * tied to a shared noticesOpen flag. Closing only resets that flag. Picking a notice resets it and
 * then passes the chosen notice to openNotice.
 */
package com.zenvato.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenvato.app.AppState
import com.zenvato.app.data.Notice

internal class NoticesAnimatedContent(
    private val state: AppState,
    private val noticesOpen: MutableState<Boolean>,
    private val openNotice: (Notice) -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Centered(Modifier.background(C.bg)) {
            // Both callbacks are remembered against the values they capture, so NoticesScreen
            // receives the same lambdas across recompositions until a key changes.
            val onClose = remember(noticesOpen) { { noticesOpen.value = false } }
            // The flag is cleared before openNotice runs, so the list is already marked closed
            // when the caller handles the notice.
            val onOpen = remember(noticesOpen, openNotice) {
                { n: Notice -> noticesOpen.value = false; openNotice(n) }
            }
            NoticesScreen(
                state = state,
                onClose = onClose,
                onOpen = onOpen,
            )
        }
    }
}
