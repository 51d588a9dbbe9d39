/*
 * Animates switching between tabs by reading the shared tab state and handing it to
 * AnimatedContent as the target, while TabContent draws each tab. Screens change tabs by writing
 * that same state, which recomposes this code and starts a new transition.
 */
package com.zenvato.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

/**
 * Смена вкладок с анимацией. Направление слайда — по порядку вкладок.
 */
internal class TabsContent(
    private val tabState: MutableState<Tab>,
    private val state: AppState,
    private val bootstrap: Bootstrap,
    private val onConnect: () -> Unit,
    private val premiumOpenState: MutableState<Boolean>,
    private val noticesOpenState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading tabState.value here subscribes this composable, so any write from a screen
        // recomposes it.
        val tab = tabState.value
        AnimatedContent(
            targetState = tab,
            transitionSpec = {
                val s = if (targetState.ordinal > initialState.ordinal) 1 else -1
                (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it * s / 14 }) togetherWith fadeOut(tween(110))
            },
            label = "tab",
            content = { shown -> TabContent(state, bootstrap, onConnect, tabState, premiumOpenState, noticesOpenState)(this, shown) },
        )
    }
}
