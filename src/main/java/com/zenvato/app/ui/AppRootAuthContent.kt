/*
 * Renders AuthScreen with the shared AppState whenever this content is invoked.
 */
package com.zenvato.app.ui

import androidx.compose.runtime.Composable
import com.zenvato.app.AppState

internal class AppRootAuthContent(private val state: AppState) {
    @Composable
    operator fun invoke() {
        AuthScreen(state)
    }
}
