/*
 * Draws a five-column pyramid whose columns hold 16, 8, 4, 2 and 1 cells, filled per level from
 * PyramidData.valuesAt. PyramidView stacks a header row above a fixed-height box, and inside that
 * box a Canvas of connecting curves lies beneath a Row of LevelColumns. Both the Canvas and the
 * Row use the LEVELS order, equal column widths and COLUMN_GAP, so the curve ends land at the
 * cells' edges. Selection is a level/index pair that only changes colours. Clicks go back through
 * onCellClick, and when that is null no cell is clickable.
 */
package com.cyvevan.ui.mindmap

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvevan.R

// 5 уровней, рендер слева направо: 16 → 8 → 4 → 2 → 1
val LEVELS = listOf(16, 8, 4, 2, 1)

/**
 * Shared by the header row, the cell row and the canvas arithmetic, so the curves stay aligned
 * with the columns only while all three use this one value.
 */
val COLUMN_GAP = 10.dp
/**
 * Each column splits this height among its cells. For example, level 16 has 15 gaps of 4dp, which
 * leaves (720 - 60) / 16 = 41.25dp per cell.
 */
val PYRAMID_BASE_HEIGHT = 720.dp  // фикс. высота холста

@Composable
fun PyramidView(
    data: PyramidData,
    modifier: Modifier = Modifier,
    selectedLevel: Int? = null,
    selectedIndex: Int? = null,
    onCellClick: ((level: Int, index: Int) -> Unit)? = null,
) {
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // DrawScope works in pixels, so the gap is converted here before it is handed to the canvas.
    val gapPx = with(density) { COLUMN_GAP.toPx() }
    val heightPx = with(density) { PYRAMID_BASE_HEIGHT.toPx() }

    // The scroll is needed because the fixed 720dp body plus the headers can be taller than the
    // screen.
    Column(modifier = modifier.fillMaxSize().verticalScroll(scroll)) {
        StickyHeaders()
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(PYRAMID_BASE_HEIGHT)) {
            // Box draws its children in order, so the curves are painted first and appear behind
            // the cells.
            ArrowsCanvas(data, selectedLevel, selectedIndex, Modifier.fillMaxSize(), gapPx, heightPx)
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(COLUMN_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                for (level in LEVELS) {
                    // weight(1f) gives every column the same width, which is the colW that
                    // ArrowsCanvas recomputes from the canvas size.
                    LevelColumn(
                        level, data.valuesAt(level), selectedLevel, selectedIndex,
                        Modifier.weight(1f).fillMaxHeight(), onCellClick,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun StickyHeaders() {
    Row(
        modifier = Modifier
            .background(Color(0xFF0D0D0D))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(COLUMN_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        for (level in LEVELS) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(level.toString(), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    text = levelLabel(level),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 9.sp,
                )
            }
        }
    }
}

/**
 * Any level outside LEVELS gets an empty label.
 */
@Composable private fun levelLabel(level: Int): String = when (level) {
    16 -> stringResource(R.string.pyramid_level_reality)
    8 -> stringResource(R.string.pyramid_level_beliefs)
    4 -> stringResource(R.string.pyramid_level_emotions)
    2 -> stringResource(R.string.pyramid_level_root)
    1 -> stringResource(R.string.pyramid_level_key)
    else -> ""
}

@Composable
private fun LevelColumn(
    level: Int,
    values: List<String>,
    selectedLevel: Int?,
    selectedIndex: Int?,
    modifier: Modifier = Modifier,
    onCellClick: ((level: Int, index: Int) -> Unit)?,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The loop runs exactly level times, so the cell count equals the level number. Missing
        // values become blank placeholders, and values past index level - 1 are ignored.
        for (i in 0 until level) {
            val v = values.getOrNull(i) ?: ""
            val sel = selectedLevel == level && selectedIndex == i
            // The callback is wrapped to capture this level and index. A null onCellClick stays
            // null, so CellView chooses the non-clickable Surface.
            CellView(
                text = v,
                level = level,
                selected = sel,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onClick = onCellClick?.let { cb -> { cb(level, i) } },
            )
        }
    }
}

@Composable
private fun CellView(
    text: String,
    level: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)?,
) {
    val fontSize = when (level) {
        1 -> 16.sp
        2 -> 14.sp
        4 -> 12.sp
        8 -> 11.sp
        16 -> 10.sp
        else -> 12.sp
    }
    val fontWeight = when (level) {
        1 -> FontWeight.Bold
        2, 4 -> FontWeight.Medium
        else -> FontWeight.Normal
    }
    val empty = text.isBlank()
    // уровень 1 (ключ) с текстом выделяется primary-фоном
    val isRoot = level == 1
    // The branch order matters: selection wins over the solid key fill, so a selected filled key
    // cell gets the translucent primary background instead.
    val bg = when {
        selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
        isRoot && !empty -> MaterialTheme.colorScheme.primary
        empty -> Color(0xFF161616)
        else -> Color(0xFF1F1F1F)
    }
    val border = when {
        selected -> MaterialTheme.colorScheme.primary
        empty -> Color(0xFF2A2A2A)
        else -> Color.Transparent
    }
    val labelColor = when {
        isRoot && !empty -> MaterialTheme.colorScheme.onPrimary
        empty -> Color(0xFF555555)
        else -> Color(0xFFDDDDDD)
    }
    // Only selected cells (1.5dp) and empty cells (1dp) get a border; filled unselected cells have
    // none.
    val borderSpec = if (selected) BorderStroke(1.5.dp, border) else if (empty) BorderStroke(1.dp, border) else null

    // Two Surface overloads are used because only the one taking onClick makes the cell clickable
    // and gives it a ripple.
    when (onClick) {
        null -> Surface(
            modifier = modifier,
            shape = RoundedCornerShape(7.dp),
            color = bg,
            contentColor = labelColor,
            border = borderSpec,
        ) { CellLabel(text, empty, fontSize, fontWeight, level) }
        else -> Surface(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(7.dp),
            color = bg,
            contentColor = labelColor,
            border = borderSpec,
        ) { CellLabel(text, empty, fontSize, fontWeight, level) }
    }
}

@Composable
private fun CellLabel(
    text: String,
    empty: Boolean,
    fontSize: TextUnit,
    weight: FontWeight,
    level: Int,
) {
    Box(Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
        // A blank cell shows a dash. The line height is 1.2 times the font size, so for example
        // 10sp text gets a 12sp line.
        Text(
            text = if (empty) "—" else text,
            fontSize = fontSize,
            fontWeight = weight,
            textAlign = TextAlign.Center,
            maxLines = when (level) {
                1, 2 -> 6        // ключ/корень могут быть развёрнутыми → до 6 строк
                else -> 3
            },
            lineHeight = (fontSize.value * 1.2f).sp,
        )
    }
}

@Composable
private fun ArrowsCanvas(
    data: PyramidData,
    selectedLevel: Int?,
    selectedIndex: Int?,
    modifier: Modifier,
    gap: Float,
    totalH: Float,
) {
    val arrowBase = Color(0xFF2A2A2A)
    val arrowFilled = Color(0xFF3A4A3F)
    val arrowSelected = MaterialTheme.colorScheme.primary
    // Curves link each cell of level S to its two cells at level 2S.
    Canvas(modifier) {
        val n = LEVELS.size
        val gapTotal = gap * (n - 1)
        // Column width is the canvas width minus the four gaps, split five ways. For example, with
        // a width of 1000px and a gap of 30px, (1000 - 120) / 5 = 176px.
        val colW = (size.width - gapTotal) / n

        // colLeftX(i) is i * (colW + gap). With the numbers above, column 1 starts at 206, while
        // colRightX(0) is 176, so a curve spans the 30px gap.
        fun colLeftX(i: Int) = i * colW + i * gap
        fun colRightX(i: Int) = (i + 1) * colW + i * gap
        // The centre comes from an even split of the full height, ignoring the 4dp cell spacing,
        // so it is only close to the drawn cell centre. For example, height 720 at level 16 gives
        // index 0 a centre of 22.5.
        fun cellCenterY(level: Int, idx: Int): Float {
            val cellH = size.height / level
            return (idx + 0.5f) * cellH
        }

        // Column 0 has nothing to its left, so the loop starts at 1. Each pass links column col -
        // 1 (the parent level) to column col.
        for (col in 1 until n) {
            val S = LEVELS[col]
            val parent = LEVELS[col - 1]
            val srcRight = colRightX(col - 1)
            val dstLeft = colLeftX(col)
            val midX = srcRight + (dstLeft - srcRight) / 2f

            for (i in 0 until S) {
                val dstY = cellCenterY(S, i)
                // Child i is fed by parent cells 2i and 2i + 1. For example, cell 3 of level 8
                // receives curves from cells 6 and 7 of level 16.
                val pa = cellCenterY(parent, i * 2)
                val pb = cellCenterY(parent, i * 2 + 1)
                val isSel = (selectedLevel == S && selectedIndex == i)
                // Selection takes precedence, then a non-blank child value. This means the colour
                // is decided by the target cell, not by the source cells.
                val color = when {
                    isSel -> arrowSelected
                    data.valuesAt(S).getOrNull(i)?.isNotBlank() == true -> arrowFilled
                    else -> arrowBase
                }
                val w = if (isSel) 2.5f else 1.5f
                for (pY in listOf(pa, pb)) {
                    val path = Path().apply {
                        moveTo(srcRight, pY)
                        // Both control points sit at the midpoint x, so each curve leaves and
                        // enters horizontally and bends in an S shape across the gap.
                        cubicTo(midX, pY, midX, dstY, dstLeft, dstY)
                    }
                    drawPath(path, color, style = Stroke(width = w))
                }
            }
        }
    }
}
