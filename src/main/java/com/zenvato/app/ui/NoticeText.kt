/*
 * Renders the app state's notice as orange small text with 14dp padding.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState

@Composable
fun NoticeText(state: AppState) {
    // A null notice becomes an empty string, so the padded text still renders; the explicit 14sp
    // overrides the size from the small style.
    Text(
        state.notice ?: "",
        color = C.orange,
        fontSize = 14.sp,
        style = T.small,
        modifier = Modifier.padding(14.dp)
    )
}
