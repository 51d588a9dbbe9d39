/*
 * Shows the current notice inside an orange-bordered panel and must be called within an
 * AnimatedVisibility content scope.
 */
package com.zenvato.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.zenvato.app.AppState

@Composable
fun AnimatedVisibilityScope.NoticePanel(state: AppState) {
    // Tapping anywhere on the panel sets the notice to null.
    Panel(
        borderColor = C.orange,
        onClick = { state.notice = null }
    ) {
        NoticeText(state)
    }
}
