/*
 * Holds shared text styles, each fixing color, font size and weight. The small and label styles
 * use the muted color, while the others use the main text color.
 */
package com.zenvato.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Type styles. */
object T {
    val display = TextStyle(color = C.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    val title = TextStyle(color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
    val heading = TextStyle(color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val body = TextStyle(color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
    val small = TextStyle(color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    /**
     * At 12.sp, label is smaller than small, but its bold weight and 1.sp letter spacing set it
     * apart.
     */
    val label = TextStyle(color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}
