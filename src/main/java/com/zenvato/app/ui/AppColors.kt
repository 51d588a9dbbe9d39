/*
 * Holds the app's fixed colour palette in one object, so screens refer to colours by short names
 * instead of repeating literals.
 */
package com.zenvato.app.ui

import androidx.compose.ui.graphics.Color

// Палитра приложения.
object C {
    /**
     * Each value is a 0xAARRGGBB literal, and the leading FF makes every colour fully opaque.
     */
    val bg = Color(0xFF070B14)
    val surface = Color(0xFF0B1120)
    val surface2 = Color(0xFF111A2E)
    val chip = Color(0xFF17223B)
    val border = Color(0xFF1A2540)
    val track = Color(0xFF2B3A5C)
    val text = Color(0xFFE6EBF5)
    val soft = Color(0xFFC9D3E6)
    val muted = Color(0xFF9AA7BD)
    val faint = Color(0xFF5D6B85)
    val green = Color(0xFF12B98A)
    val greenLight = Color(0xFF34D3A4)
    val onGreen = Color(0xFF06231B)
    val greenDim = Color(0xFF0D2A24)
    val greenDeep = Color(0xFF0C221E)
    val gold = Color(0xFFF5C451)
    /**
     * onGold and goldDim hold the same value but are separate constants, so editing one leaves the
     * other unchanged.
     */
    val onGold = Color(0xFF2A2110)
    val goldDim = Color(0xFF2A2110)
    val goldBorder = Color(0xFF4A3A16)
    val goldSoft = Color(0xFFC7B98F)
    val orange = Color(0xFFF0A35E)
    val red = Color(0xFFFF8A80)
}
