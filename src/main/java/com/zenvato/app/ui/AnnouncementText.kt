/*
 * Shows the bootstrap app's announcement as small soft-colored text with 14dp padding on every
 * side, read again on each recomposition from the passed-in bootstrap.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvato.app.data.Bootstrap

@Composable
fun AnnouncementText(boot: Bootstrap) {
    val announcement = boot.app.announcement
    Text(
        announcement,
        color = C.soft,
        style = T.small,
        modifier = Modifier.padding(14.dp)
    )
}
