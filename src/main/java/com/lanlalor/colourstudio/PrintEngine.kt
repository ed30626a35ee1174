/*
 * Estimates how an sRGB hex colour would print. lab50 converts it to CIELAB against the D50 white,
 * and clip pulls it inside a coated or uncoated gamut model. hex50 converts the result back to
 * hex, and estimate chains all three. The to50 matrix adapts XYZ on the way in, and to65 undoes
 * that on the way out.
 */
package com.lanlalor.colourstudio

import kotlin.math.pow

object PrintEngine {
    /**
     * Multiplies matrix m by vector v row by row.
     */
    private fun mul(m: Array<DoubleArray>, v: DoubleArray): DoubleArray = DoubleArray(m.size) { r -> m[r].indices.sumOf { m[r][it] * v[it] } }

    val to50 = arrayOf(doubleArrayOf(1.0478112, .0228866, -.050127), doubleArrayOf(.0295424, .9904844, -.0170491), doubleArrayOf(-.0092345, .0150436, .7521316))
    val to65 = arrayOf(doubleArrayOf(.9555766, -.0230393, .0631636), doubleArrayOf(-.0282895, 1.0099416, .0210077), doubleArrayOf(.0122982, -.020483, 1.3299098))

    fun lab50(hex: String): Lab {
        val c = ColourEngine.rgb(hex).map { ColourEngine.linear(it) }
        val x = c[0] * .4124564 + c[1] * .3575761 + c[2] * .1804375
        val y = c[0] * .2126729 + c[1] * .7151522 + c[2] * .072175
        val z = c[0] * .0193339 + c[1] * .119192 + c[2] * .9503041
        // XYZ is scaled to 0..100 first, to match the white-point divisors 96.422/100/82.521
        // below.
        val p = mul(to50, doubleArrayOf(x * 100, y * 100, z * 100))
        // CIELAB's piecewise function: a cube root above (6/29)^3, and a straight line below it so
        // near-black values stay well behaved.
        val d = 6.0 / 29; fun t(v: Double) = if (v > d * d * d) Math.cbrt(v) else v / (3 * d * d) + 4.0 / 29
        val fx = t(p[0] / 96.422); val fy = t(p[1] / 100.0); val fz = t(p[2] / 82.521)
        return Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz))
    }

    fun hex50(lab: Lab): String {
        val d = 6.0 / 29; fun f(v: Double) = if (v > d) v * v * v else 3 * d * d * (v - 4.0 / 29)
        val fy = (lab.l + 16) / 116
        val xyz = mul(to65, doubleArrayOf(96.422 * f(fy + lab.a / 500), 100.0 * f(fy), 82.521 * f(fy - lab.b / 200)))
        val rgb = doubleArrayOf(xyz[0] * 3.2404542 / 100 - xyz[1] * 1.5371385 / 100 - xyz[2] * 0.4985314 / 100, -xyz[0] * 0.9692660 / 100 + xyz[1] * 1.8760108 / 100 + xyz[2] * 0.0415560 / 100, xyz[0] * 0.0556434 / 100 - xyz[1] * 0.2040259 / 100 + xyz[2] * 1.0572252 / 100)
        // Linear channels outside 0..1 are clamped before gamma encoding.
        return ColourEngine.hex(rgb.map { ColourEngine.gamma(it.coerceIn(0.0, 1.0)) }.toDoubleArray())
    }
    fun clip(lab: Lab, uncoated: Boolean): Lab {
        val black = if (uncoated) 25.0 else 12.0
        val white = 95.0
        val g = if (uncoated) {
            listOf(Lab(58.0,-25.0,-43.0), Lab(54.0,58.0,-2.0), Lab(86.0,-4.0,75.0), Lab(52.0,55.0,26.0), Lab(52.0,-42.0,13.0), Lab(36.0,12.0,-32.0))
        } else {
            listOf(Lab(55.0,-37.0,-50.0), Lab(48.0,74.0,-3.0), Lab(89.0,-5.0,93.0), Lab(47.0,68.0,48.0), Lab(50.0,-65.0,27.0), Lab(24.0,22.0,-46.0))
        }.sortedBy { it.hue }
        // Used only if no segment below matches the hue.
        var hl = g[0].l; var hc = g[0].chroma
        // The last segment wraps from the highest cusp hue back to the first. Spans and offsets
        // are taken mod 360.
        for (i in g.indices) { val a = g[i]; val b = g[(i + 1) % g.size]; val span = (b.hue - a.hue + 360) % 360; val off = (lab.hue - a.hue + 360) % 360
            // Interpolates the cusp lightness hl and chroma hc linearly across the segment.
            if (off <= span) { val t = if (span == 0.0) 0.0 else off / span; hl = a.l + (b.l - a.l) * t; hc = a.chroma + (b.chroma - a.chroma) * t; break } }
        // The chroma limit is a triangle in L–C: zero at black and white, peaking at hc where L
        // equals hl. For example, uncoated with hl 60, hc 40 and L 80 gives 40*15/35 ≈ 17.1.
        val maxC = when { lab.l <= black || lab.l >= white -> 0.0
            lab.l >= hl -> hc * (white - lab.l) / (white - hl)
            else -> hc * (lab.l - black) / (hl - black) }
        // The 1e-6 margin keeps a point on the boundary from being moved by rounding.
        if (lab.l >= black && lab.l <= white && lab.chroma <= maxC + 1e-6) return lab
        fun near(ax: Double, ay: Double, bx: Double, by: Double): Pair<Double, Double> {
            // Projects (L, chroma) onto the segment from a to b. Clamping t keeps the result
            // between the endpoints.
            val dx = bx - ax; val dy = by - ay; val t = (((lab.l - ax) * dx + (lab.chroma - ay) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            return t * dx + ax to ay + t * dy
        }
        fun d(p: Pair<Double, Double>) = (p.first - lab.l).pow(2) + (p.second - lab.chroma).pow(2)
        val shadow = near(black, 0.0, hl, hc); val light = near(hl, hc, white, 0.0)
        // On a tie the shadow edge wins. The hue is kept and only L and chroma change.
        val p = if (d(shadow) <= d(light)) shadow else light
        return ColourEngine.lch(p.first, p.second, lab.hue)
    }

    fun estimate(hex: String, uncoated: Boolean): PrintEstimate {
        val original = lab50(hex)
        val printed = clip(original, uncoated)
        return PrintEstimate(original, printed, hex50(printed), ColourEngine.delta(original, printed))
    }
}
