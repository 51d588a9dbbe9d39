/*
 * Checks the ui text helpers at edge values: durations, byte counts, clock, flags and premium
 * dates.
 */
package com.zenvato.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextTest {
    @Test
    fun minutesReadAsHoursOnlyWhenWhole() {
        // Whole hours read as hours; 61 mixes units.
        assertEquals("1 hour", minutesText(60))
        assertEquals("2 hours", minutesText(120))
        assertEquals("1 h 1 min", minutesText(61))
        assertEquals("45 minutes", minutesText(45))
        assertEquals("0 minutes", minutesText(0))
    }

    @Test
    fun trafficSteps() {
        // 1536 bytes rounds to 2 KB; just under 1 MB stays in KB; MB shows one decimal, GB two.
        assertEquals("0 KB", traffic(500))
        assertEquals("2 KB", traffic(1536))
        assertEquals("1024 KB", traffic(1024L * 1024 - 1))
        assertEquals("1.5 MB", traffic(1572864))
        assertEquals("1.00 GB", traffic(1024L * 1024 * 1024))
    }

    @Test
    fun clockNeverNegativeAndHoursUnwrapped() {
        // Negatives clamp to zero; 90061 s is 25:01:01, so hours are not wrapped at 24.
        assertEquals("0:00:00", clock(-5))
        assertEquals("25:01:01", clock(90061))
    }

    @Test
    fun flagOnlyForTwoLetters() {
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", flag("de"))
        assertEquals("\uD83C\uDF10", flag("D1"))
        assertEquals("\uD83C\uDF10", flag(""))
    }

    @Test
    fun premiumDateNeedsAnOffset() {
        // Only a timestamp with an offset parses; a plain date and a blank give null.
        assertEquals("5 Jan 2030", premiumUntil("2030-01-05T10:00:00Z"))
        assertNull(premiumUntil("2030-01-05"))
        assertNull(premiumUntil(" "))
    }
}
