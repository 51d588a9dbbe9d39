/*
 * Provides the app's shared Compose look and formatting helpers. AppTheme installs a dark Material
 * color scheme and replaces LocalDensity with a copy whose font scale is capped, so largeText and
 * fixedSp see the capped value only when called under it. Panel, PrimaryButton, UpgradeCard and
 * FlagBadge build rounded or circular surfaces, and UpgradeCard reuses Panel for its frame. The
 * plain functions at the end turn country codes, seconds, byte counts and minutes into display
 * strings.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.R

/**
 * Panel and PrimaryButton use this shape for clipping, and Panel also uses it for the border, so
 * fill, outline and ripple share the same 18dp radius.
 */
val CardShape = RoundedCornerShape(18.dp)

@Composable
fun isLandscapePhone(): Boolean {
    // True only when the screen is wider than tall and under 520dp high: an 800x400dp phone in
    // landscape gives true, while a 1280x800dp tablet gives false because its height is above the
    // limit.
    val c = LocalConfiguration.current
    return c.screenWidthDp > c.screenHeightDp && c.screenHeightDp < 520
}

// Upper bound applied to the system font scale in [AppTheme].
internal const val MAX_FONT_SCALE = 1.5f

// Whether the user has chosen a noticeably enlarged system font.
@Composable
fun largeText(): Boolean {
    // Inside AppTheme the scale is already capped at MAX_FONT_SCALE, so this is true for scales
    // above 1.25 up to that cap, and a system scale of 2.0 is read as 1.5.
    return LocalDensity.current.fontScale > 1.25f
}

// Converts a dp value to sp, so the resulting size ignores the font scale.
@Composable
fun fixedSp(value: Int): TextUnit = with(LocalDensity.current) { value.dp.toSp() }

// Full-bleed host with an inner content shell at most [maxWidth] wide.
@Composable
fun Centered(modifier: Modifier = Modifier, maxWidth: Dp = 620.dp, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The inner box takes its content's width up to maxWidth, so narrow content is centred as
        // a whole, while content that fills its width stops at maxWidth.
        Box(Modifier.widthIn(max = maxWidth).fillMaxHeight(), contentAlignment = Alignment.TopStart) { content() }
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val baseDensity = LocalDensity.current
    // Only fontScale is capped and pixel density passes through unchanged, so dp sizes are
    // unaffected. A system scale of 1.3 is kept, while 2.0 becomes 1.5.
    val cappedDensity = Density(baseDensity.density, baseDensity.fontScale.coerceAtMost(MAX_FONT_SCALE))
    // Every composable inside content, including largeText and fixedSp, reads this replaced
    // density rather than the system one.
    CompositionLocalProvider(LocalDensity provides cappedDensity) {
        // Only a dark scheme is built, and the system light or dark setting is not consulted.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = C.green,
                onPrimary = C.onGreen,
                secondary = C.gold,
                onSecondary = C.onGold,
                background = C.bg,
                onBackground = C.text,
                surface = C.surface,
                onSurface = C.text,
                surfaceVariant = C.surface2,
                onSurfaceVariant = C.muted,
                error = C.red,
                outline = C.border,
            ),
            content = content,
        )
    }
}

@Composable
fun Panel(
    modifier: Modifier = Modifier,
    containerColor: Color = C.surface,
    borderColor: Color = C.border,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Clipping comes before the background and the optional click modifier, so both the fill and
    // the press ripple stay inside the rounded corners. With a null onClick no clickable is added
    // at all.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(containerColor)
            .border(BorderStroke(1.dp, borderColor), CardShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

@Composable
fun Ico(
    iconRes: Int,
    tint: Color,
    size: Dp = 22.dp,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // A null label leaves the icon without a content description, so accessibility services treat
    // it as decorative.
    Icon(
        painter = painterResource(iconRes),
        contentDescription = label,
        modifier = modifier.size(size),
        tint = tint,
    )
}

@Composable
fun SectionLabel(text: String, color: Color = C.muted, modifier: Modifier = Modifier) {
    // Kotlin's uppercase is locale-invariant, so callers can pass labels in normal case and get
    // the same result on every device locale.
    Text(text.uppercase(), color = color, style = T.label, modifier = modifier)
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = C.green,
    contentColor: Color = C.onGreen,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // The 56dp minimum height lets the button grow when enlarged text needs more room. The
    // background follows only enabled, so a loading button keeps its color, while clicks are
    // blocked both when disabled and while loading.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(CardShape)
            .background(if (enabled) color else C.chip)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // The spinner is tinted with contentColor even when enabled is false.
            CircularProgressIndicator(Modifier.size(24.dp), color = contentColor, strokeWidth = 2.5f.dp)
        } else {
            Text(text, color = if (enabled) contentColor else C.faint, fontSize = 17f.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun UpgradeCard(title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    Panel(modifier = modifier, containerColor = C.goldDim, borderColor = if (highlighted) C.gold else C.goldBorder, onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Ico(R.drawable.ic_crown, C.gold, 24.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the two icons, keeping the
            // chevron at the end even for long titles.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = C.gold, style = T.heading)
                Text(subtitle, color = C.goldSoft, style = T.small)
            }
            Ico(R.drawable.ic_chevron, C.gold, 20.dp)
        }
    }
}

@Composable
fun FlagBadge(code: String, size: Dp = 44.dp, highlighted: Boolean = false) {
    Box(
        Modifier.size(size).clip(CircleShape).background(if (highlighted) C.goldDim else C.chip),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph size is half the badge diameter, so 44dp gives 22sp.
        Text(flag(code), fontSize = (size.value * 0.5f).sp, textAlign = TextAlign.Center)
    }
}

fun flag(code: String): String {
    val c = code.uppercase()
    // Anything other than exactly two ASCII letters after uppercasing, such as "usa" or "u1",
    // returns the fixed fallback string.
    if (c.length != 2 || !c.all { it in 'A'..'Z' }) return "\uD83C\uDF10"
    // Each letter is shifted from 'A' into the Unicode regional indicator block starting at
    // 0x1F1E6. For "us", 'U' is 85 - 65 = 20, giving 0x1F1FA, and fonts that support the pair
    // render it as a flag.
    return String(Character.toChars(c[0].code - 0x41 + 0x1F1E6)) + String(Character.toChars(c[1].code - 0x41 + 0x1F1E6))
}

fun clock(seconds: Long): String {
    // Negative input is clamped to zero. 3725 seconds gives 1:02:05, and hours are neither padded
    // nor capped, so 100000 gives 27:46:40.
    val s = seconds.coerceAtLeast(0); return "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
}
/**
 * Uses 1024-based units, so 1572864 bytes prints "1.5 MB". Counts under 1024 round to "0 KB" (for
 * 500) or "1 KB" (for 1000), and negative counts fall to the KB branch. format uses the default
 * locale, so the decimal separator may be a comma.
 */
fun traffic(bytes: Long): String = when {
    bytes >= 1024L * 1024 * 1024 -> "%.2f GB".format(bytes / 1024.0 / 1024 / 1024)
    bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024)
    else -> "%.0f KB".format(bytes / 1024.0)
}
/**
 * Whole hours from 60 up print as hours, so 60 gives "1 hour" and 120 gives "2 hours". Other
 * values above 60 split, so 90 gives "1 h 30 min". Everything else, including 0 and negatives,
 * prints as plain minutes, so 45 gives "45 minutes".
 */
fun minutesText(minutes: Int): String =
    if (minutes % 60 == 0 && minutes >= 60) (minutes / 60).let { if (it == 1) "1 hour" else "$it hours" }
    else if (minutes > 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes minutes"
