/*
 * Builds the app's Compose look from QuietColors: a light Material 3 theme, icons drawn on a
 * canvas and scaled to their box, a navigation shell that adapts to width, and small page pieces
 * (badge, header, section title, tappable row). BelvotroTheme has to wrap the rest, because those
 * pieces read MaterialTheme.typography and get the sizes set here. The shell keeps no selection
 * state of its own. The caller passes the selected index in and gets taps back through select.
 * Each destination's position in the list picks its glyph kind.
 */
package org.belvotro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wraps content in MaterialTheme with the app's colours, shapes and type scale, then in a
 * full-screen Surface. Composables inside inherit these values wherever they don't set their own.
 */
@Composable
fun BelvotroTheme(content: @Composable () -> Unit) {
    // Only the slots named here are overridden; any other colour-scheme slot keeps
    // lightColorScheme's default. Primary and secondary both map to the same blue, so a component
    // using either role looks the same.
    val colorScheme = lightColorScheme(
        primary = QuietColors.blue,
        onPrimary = Color.White,
        primaryContainer = QuietColors.soft,
        onPrimaryContainer = QuietColors.ink,
        secondary = QuietColors.blue,
        onSecondary = Color.White,
        secondaryContainer = QuietColors.soft,
        onSecondaryContainer = QuietColors.blue,
        tertiary = QuietColors.navy,
        onTertiary = Color.White,
        tertiaryContainer = QuietColors.yellow,
        onTertiaryContainer = QuietColors.navy,
        background = QuietColors.background,
        onBackground = QuietColors.ink,
        surface = Color.White,
        onSurface = QuietColors.ink,
        surfaceVariant = Color(0xFFF7F8FA),
        onSurfaceVariant = QuietColors.muted,
        error = Color(0xFFB42338),
        onError = Color.White,
        outline = QuietColors.muted,
        outlineVariant = QuietColors.line
    )

    // Medium and large shapes both use 16dp corners. bodyLarge and bodyMedium are the same style,
    // so switching between them changes nothing visible.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(16.dp)
        ),
        typography = Typography(
            headlineLarge = TextStyle(fontSize = 30.sp, lineHeight = 44.sp, fontWeight = FontWeight.Bold),
            headlineMedium = TextStyle(fontSize = 24.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold),
            headlineSmall = TextStyle(fontSize = 22.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold),
            titleLarge = TextStyle(fontSize = 22.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold),
            titleMedium = TextStyle(fontSize = 17.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
            titleSmall = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
            bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
            bodyMedium = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
            bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 20.sp),
            labelLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
            labelMedium = TextStyle(fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
            labelSmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp)
        )
    ) {
        // The Surface fills the screen and sets ink as the content colour. Any Text below that
        // gives no colour of its own is drawn in ink on the app background.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = QuietColors.background,
            contentColor = QuietColors.ink,
            content = content
        )
    }
}

/**
 * Draws on a 24-by-24 grid where one grid step is the canvas width divided by 24, so the whole
 * figure scales with the width. Vertical positions use the same step, which means a square size
 * keeps the drawing in proportion.
 */
@Composable
fun FlowGlyph(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = QuietColors.blue
) {
    Canvas(modifier) {
        val unit = size.width / 24f
        // Draws five vertical bars, each centred on y = 12. Their x positions are 1 + index × 2.6,
        // giving 1, 3.6, 6.2, 8.8 and 11.4. For example, the bar of height 24 runs from y 0 to 24,
        // the full height. The bar of height 9 runs from 7.5 to 16.5.
        listOf(9f, 18f, 24f, 14f, 7f).forEachIndexed { index, height ->
            val x = (1f + index * 2.6f) * unit
            drawLine(
                color = color,
                start = Offset(x, ((24f - height) / 2f) * unit),
                end = Offset(x, ((24f + height) / 2f) * unit),
                strokeWidth = 1.5f * unit,
                cap = StrokeCap.Round
            )
        }
        // Adds a thicker horizontal stroke from x 15 to 23 along the middle line (y 12), to the
        // right of the bars.
        drawLine(
            color,
            Offset(15f * unit, 12f * unit),
            Offset(23f * unit, 12f * unit),
            2f * unit,
            StrokeCap.Round
        )
        // Adds a shorter, thinner horizontal stroke from x 19 to 23 at y 17, below the middle one.
        drawLine(
            color,
            Offset(19f * unit, 17f * unit),
            Offset(23f * unit, 17f * unit),
            1.5f * unit,
            StrokeCap.Round
        )
    }
}

// kind: 0 = home, 1 = history, anything else = settings
@Composable
private fun NavigationGlyph(kind: Int, color: Color) {
    // Kind 0 reuses FlowGlyph at its default 24dp size. The other kinds draw their own figure on
    // the same 24-step grid.
    if (kind == 0) {
        FlowGlyph(color = color)
    } else {
        Canvas(Modifier.size(24.dp)) {
            val unit = size.width / 24f
            when (kind) {
                // Draws three left-aligned lines starting at x 2, at y 5, 12 and 19 (5 + index ×
                // 7). Their widths of 18, 15 and 20 make them end at 20, 17 and 22.
                1 -> listOf(18f, 15f, 20f).forEachIndexed { index, width ->
                    drawLine(
                        color = color,
                        start = Offset(2f * unit, (5f + index * 7f) * unit),
                        end = Offset((2f + width) * unit, (5f + index * 7f) * unit),
                        strokeWidth = 2f * unit,
                        cap = StrokeCap.Round
                    )
                }
                else -> listOf(5f, 12f, 19f).forEachIndexed { index, y ->
                    drawLine(
                        color = color,
                        start = Offset(2f * unit, y * unit),
                        end = Offset(22f * unit, y * unit),
                        strokeWidth = 2f * unit,
                        cap = StrokeCap.Round
                    )
                    // Puts one filled circle of radius 3 on each line. Its x alternates with index
                    // % 2: 7, 15, 7 for the three lines.
                    drawCircle(
                        color = color,
                        radius = 3f * unit,
                        center = Offset((7f + (index % 2) * 8f) * unit, y * unit)
                    )
                }
            }
        }
    }
}

/**
 * Lays out navigation next to or below content. selected is compared with destination positions 0
 * to 2, and a tap calls select with that position. Passing showBar = false removes both the rail
 * and the bottom bar, so content gets all the space.
 */
@Composable
fun BelvotroShell(
    selected: Int,
    select: (Int) -> Unit,
    showBar: Boolean = true,
    content: @Composable () -> Unit
) {
    // The list order sets both the item order and the glyph kind passed to NavigationGlyph, so
    // reordering the list changes which icon each label gets.
    val destinations = listOf(
        appText(R.string.design_home),
        appText(R.string.ui_history_4b0c),
        appText(R.string.ui_settings_7ea9)
    )
    // Safe-drawing padding is applied before the constraints are read. maxWidth is therefore the
    // width left after system bars and cutouts.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(QuietColors.background)
            .safeDrawingPadding()
    ) {
        // At 840dp or wider, rail labels are always shown and content is capped at 1040dp. At
        // 700dp the layout is regular but not expanded: the rail appears, with alwaysShowLabel
        // off. At 400dp the bottom bar is used instead.
        val expanded = maxWidth >= 840.dp
        val regular = maxWidth >= 600.dp
        // The bottom bar is 80dp tall (Material's NavigationBar); the content ends above it.
        Row(Modifier.fillMaxSize().padding(bottom = if (showBar && !regular) 80.dp else 0.dp)) {
            // The rail and the bottom bar exclude each other. The rail needs regular width, and
            // the bar is shown only when the width is not regular.
            if (showBar && regular) {
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    containerColor = QuietColors.background,
                    contentColor = QuietColors.ink
                ) {
                    // Leaves 12dp of space above the first rail item.
                    Spacer(Modifier.height(12.dp))
                    destinations.forEachIndexed { index, label ->
                        NavigationRailItem(
                            selected = selected == index,
                            onClick = { select(index) },
                            icon = {
                                NavigationGlyph(
                                    index,
                                    if (selected == index) QuietColors.blue else QuietColors.muted
                                )
                            },
                            label = {
                                Text(
                                    text = label,
                                    color = if (selected == index) QuietColors.blue else QuietColors.muted
                                )
                            },
                            alwaysShowLabel = expanded,
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = QuietColors.blue,
                                selectedTextColor = QuietColors.blue,
                                unselectedIconColor = QuietColors.muted,
                                unselectedTextColor = QuietColors.muted,
                                indicatorColor = QuietColors.background
                            )
                        )
                    }
                }
                // A thin line-coloured divider separates the rail from the content area.
                VerticalDivider(color = QuietColors.line)
            }
            // weight(1f) gives the content all the width the rail leaves. Only the expanded layout
            // caps it, at 1040dp. Int.MAX_VALUE.dp is used as the no-cap value in narrower
            // layouts.
            Box(Modifier.weight(1f).widthIn(max = if (expanded) 1040.dp else Int.MAX_VALUE.dp)) {
                content()
            }
        }
        // The bar is drawn inside the same box after the Row, at its bottom, below the Row's padding.
        if (showBar && !regular) {
            // Aligned to the bottom centre of the constraint box and placed after the Row, so it
            // draws over the 80dp gap the Row left free. The indicator is transparent, so only the
            // icon and label colours show which item is selected.
            NavigationBar(Modifier.align(Alignment.BottomCenter), containerColor = QuietColors.background) {
                destinations.forEachIndexed { index, label ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { select(index) },
                        icon = {
                            NavigationGlyph(
                                index,
                                if (selected == index) QuietColors.blue else QuietColors.muted
                            )
                        },
                        label = { Text(label) },
                        alwaysShowLabel = true,
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = QuietColors.blue,
                            selectedTextColor = QuietColors.blue,
                            unselectedIconColor = QuietColors.muted,
                            unselectedTextColor = QuietColors.muted,
                            indicatorColor = Color.Transparent
                        )
                    )
                }
            }
        }
    }
}

/**
 * Shows a small rounded tag with a fixed label. Where it sits is left to the caller's modifier.
 */
@Composable
fun PreviewBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF3EDFF)
    ) {
        Text(
            text = appText(R.string.design_preview),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = QuietColors.navy,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Shows a title row at least 48dp tall. The back button appears only when onBack is not null;
 * otherwise the title starts at the left edge.
 */
@Composable
fun AppPageHeader(title: String, onBack: (() -> Unit)? = null) {
    // The label is read once here and captured by the semantics block below. Screen readers
    // announce it for the button, since the icon itself has no description.
    val backLabel = appText(R.string.design_back)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            // Zero content padding together with a 48dp minimum size keeps a 48dp touch target
            // while the 24dp arrow stays centred.
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics { contentDescription = backLabel },
                contentPadding = PaddingValues(0.dp)
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = QuietColors.ink
                )
            }
            // Space between the back button and the title; it is left out when there is no button.
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the title the rest of the row, so long titles wrap within it instead of
        // pushing past the edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * A small muted label, drawn in the labelMedium style from the theme, used to head a group of
 * rows.
 */
@Composable
fun AppSectionTitle(text: String) {
    Text(
        text = text,
        color = QuietColors.muted,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * A full-width tappable row with a title, an optional value and a chevron. When enabled is false,
 * the Surface ignores taps and the title turns muted.
 */
@Composable
fun AppRow(
    title: String,
    value: String = "",
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The clickable Surface is transparent, so the row takes the colour of whatever lies behind
    // it. The 12dp rounded shape bounds the press feedback.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 64.dp)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = if (enabled) QuietColors.ink else QuietColors.muted,
                style = MaterialTheme.typography.bodyLarge
            )
            // An empty value leaves out the middle text completely, so only the title and chevron
            // take part in the 12dp spacing. A non-empty value is limited to 160dp wide.
            if (value.isNotEmpty()) {
                Text(
                    text = value,
                    modifier = Modifier.widthIn(max = 160.dp),
                    color = QuietColors.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The chevron is always drawn, even when the row is disabled.
            Text("›", color = QuietColors.muted, fontSize = 22.sp)
        }
    }
}
