/*
 * Draws an irregular eight-point outline for a box, each point a few dp in from the true
 * rectangle. Offsets are in dp scaled by density, so the jagged edge keeps the same physical size
 * on any screen and at any box size.
 */
package com.lanlalor.colourstudio

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

class PaperShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Pixels per dp; every inset below is a multiple of it.
        val unit = with(density) { 1.dp.toPx() }
        val width = size.width
        val height = size.height
        return Outline.Generic(
            Path().apply {
                moveTo(5f * unit, 1f * unit)
                lineTo(width - 4f * unit, 0f)
                lineTo(width, 6f * unit)
                lineTo(width - 2f * unit, height - 5f * unit)
                lineTo(width - 7f * unit, height)
                lineTo(3f * unit, height - unit)
                lineTo(0f, height - 7f * unit)
                lineTo(unit, 5f * unit)
                close()
            },
        )
    }
}
