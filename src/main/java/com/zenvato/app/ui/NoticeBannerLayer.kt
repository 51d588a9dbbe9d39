/*
 * Draws the notice banner inside an animated visibility scope and wires its two actions. Opening
 * passes the shown notice to openNotice, and dismissing sets state.banner to null.
 */
package com.zenvato.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenvato.app.AppState
import com.zenvato.app.data.Notice

internal class NoticeBannerLayer(
    private val state: AppState,
    private val openNotice: (Notice) -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Keeps the last non-null banner so it is still rendered after the banner is cleared.
        val last = remember { mutableStateOf(state.banner) }
        // Only non-null values are copied, so the stored notice is never replaced by null.
        state.banner?.let { last.value = it }
        val n = last.value
        if (n != null) {
            // The notice is a remember key, so a newly arrived banner gets a fresh callback
            // instead of one that opens the previous notice.
            val onOpen = remember(openNotice, n) { { openNotice(n) } }
            val onDismiss = remember(state) { { state.banner = null } }
            NoticeBanner(
                n = n,
                onOpen = onOpen,
                onDismiss = onDismiss,
            )
        }
    }
}
