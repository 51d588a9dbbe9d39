package com.zenvato.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.zenvato.app.AppState

@Composable
fun AnimatedVisibilityScope.NoticePanel(state: AppState) {
    Panel(
        tint = C.orange,
        onClose = { state.notice = null }
    ) {
        NoticeText(state)
    }
}
