/*
 * Converts colours between sRGB hex strings, 0..1 channel arrays, linear RGB and CIELAB relative
 * to the D65 white, and measures CIEDE2000 difference and WCAG contrast. Input flows from rgb
 * through linear into lab; output flows back through linearRGB, gamma and clamping in hex.
 * simulate and apparent build on both directions to restyle a colour for a vision type or a
 * background, while solve and nearest search with delta. The object holds no state, so calls may
 * come in any order.
 */
package com.lanlalor.colourstudio

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

/* ─── Colour maths engine ─── */
object ColourEngine {
    /**
     * Undoes the sRGB transfer curve for a 0..1 channel, e.g. 0.5 gives about 0.214.
     */
    fun linear(v: Double): Double = if (v <= .04045) v / 12.92 else ((v + .055) / 1.055).pow(2.4)
    /**
     * Inverse of linear, so 0.214 maps back to about 0.5.
     */
    fun gamma(v: Double): Double = if (v <= .0031308) v * 12.92 else 1.055 * v.pow(1 / 2.4) - .055
    fun rgb(hex: String): DoubleArray {
        val clean = hex.trim().removePrefix("#")
        // Exactly six hex digits after trimming and one optional '#' pass; shorthand or alpha
        // forms throw.
        if (!clean.matches(Regex("[0-9a-fA-F]{6}"))) throw IllegalArgumentException("Invalid sRGB colour")
        val n = clean.toInt(16)
        // E.g. "#FF8000" gives 1.0, about 0.502 and 0.0.
        return doubleArrayOf(((n shr 16) and 255) / 255.0, ((n shr 8) and 255) / 255.0, (n and 255) / 255.0)
    }
    fun lab(hex: String): Lab = lab(rgb(hex))
    fun lab(c: DoubleArray): Lab {
        val r = linear(c[0]); val g = linear(c[1]); val b = linear(c[2])
        fun f(v: Double): Double {
            val e = 6.0 / 29.0
            // Cube root above (6/29)^3, about 0.008856, with a straight segment below it so
            // near-black values stay finite.
            return if (v > e * e * e) cbrt(v) else v / (3 * e * e) + 4.0 / 29.0
        }
        // X and Z are divided by the D65 white, so pure white yields Lab(100, 0, 0).
        val x = f((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047)
        val y = f(0.2126729 * r + 0.7151522 * g + 0.0721750 * b)
        val z = f((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883)
        return Lab(116 * y - 16, 500 * (x - y), 200 * (y - z))
    }
    fun linearRGB(v: Lab): DoubleArray {
        val fy = (v.l + 16) / 116; val fx = fy + v.a / 500; val fz = fy - v.b / 200
        fun inv(t: Double): Double { val e = 6.0 / 29.0; return if (t > e) t * t * t else 3 * e * e * (t - 4.0 / 29.0) }
        val x = .95047 * inv(fx); val y = inv(fy); val z = 1.08883 * inv(fz)
        // Channels may fall outside 0..1 for Lab values outside sRGB; hex clamps them and inGamut
        // rejects them.
        return doubleArrayOf(3.2404542 * x - 1.5371385 * y - .4985314 * z, -.9692660 * x + 1.8760108 * y + .0415560 * z, .0556434 * x - .2040259 * y + 1.0572252 * z)
    }
    fun hex(v: Lab): String = hex(linearRGB(v).map { gamma(it.coerceIn(0.0, 1.0)).coerceIn(0.0, 1.0) }.toDoubleArray())
    fun hex(c: DoubleArray): String = "#%02X%02X%02X".format(Locale.US, *c.map { (it.coerceIn(0.0, 1.0) * 255).roundToInt() }.toTypedArray())
    fun lch(l: Double, c: Double, h: Double): Lab = Lab(l, c * cos(h * PI / 180), c * sin(h * PI / 180))
    /**
     * Rejects colours closer than the margin to either channel limit in linear RGB, not only those
     * beyond it.
     */
    fun inGamut(v: Lab, margin: Double = .004): Boolean = linearRGB(v).all { it >= margin && it <= 1 - margin }
    fun delta(one: Lab, two: Lab): Double {
        val pow25 = 25.0.pow(7); val cb = (one.chroma + two.chroma) / 2
        // Near zero mean chroma g is 0.5, stretching a by 1.5; high chroma drives g towards 0.
        val g = .5 * (1 - sqrt(cb.pow(7) / (cb.pow(7) + pow25)))
        val a1 = (1 + g) * one.a; val a2 = (1 + g) * two.a; val c1 = hypot(a1, one.b); val c2 = hypot(a2, two.b)
        fun hue(b: Double, a: Double) = if (a == 0.0 && b == 0.0) 0.0 else (atan2(b, a) * 180 / PI + 360) % 360
        val h1 = hue(one.b, a1); val h2 = hue(two.b, a2); val dl = two.l - one.l; val dc = c2 - c1
        // Takes the short way round, e.g. h1=350, h2=10 gives +20 rather than -340.
        val dh = when { c1 * c2 == 0.0 -> 0.0; abs(h2 - h1) <= 180 -> h2 - h1; h2 - h1 > 180 -> h2 - h1 - 360; else -> h2 - h1 + 360 }
        val dhh = 2 * sqrt(c1 * c2) * sin(PI * dh / 360)
        val lb = (one.l + two.l) / 2; val cb2 = (c1 + c2) / 2
        // For h1=350 and h2=10 the sum is not below 360, so the mean hue is 0 rather than 180.
        val hb = when { c1 * c2 == 0.0 -> h1 + h2; abs(h1 - h2) <= 180 -> (h1 + h2) / 2; h1 + h2 < 360 -> (h1 + h2 + 360) / 2; else -> (h1 + h2 - 360) / 2 }
        val t = 1 - .17 * cos(PI * (hb - 30) / 180) + .24 * cos(PI * (2 * hb) / 180) + .32 * cos(PI * (3 * hb + 6) / 180) - .20 * cos(PI * (4 * hb - 63) / 180)
        val rt = -sin(PI * (60 * exp(-((hb - 275) / 25).pow(2))) / 180) * 2 * sqrt(cb2.pow(7) / (cb2.pow(7) + pow25))
        val sl = 1 + .015 * (lb - 50).pow(2) / sqrt(20 + (lb - 50).pow(2)); val sc = 1 + .045 * cb2; val sh = 1 + .015 * cb2 * t
        return sqrt(((dl / sl).pow(2)) + ((dc / sc).pow(2)) + ((dhh / sh).pow(2)) + rt * (dc / sc) * (dhh / sh))
    }
    fun luminance(hex: String): Double { val c = rgb(hex); return .2126 * linear(c[0]) + .7152 * linear(c[1]) + .0722 * linear(c[2]) }
    /**
     * Ranges from 1 for equal luminance to 21 for black against white.
     */
    fun contrast(a: String, b: String): Double { val x = luminance(a); val y = luminance(b); val mx = max(x, y); val mn = min(x, y); return (mx + .05) / (mn + .05) }

    fun simulate(hex: String, vision: Vision): String {
        // Returned as given, without parsing or normalising case.
        if (vision == Vision.none) return hex
        val m = when (vision) {
            Vision.protanopia -> arrayOf(doubleArrayOf(.152286, 1.052583, -.204868), doubleArrayOf(.114503, .786281, .099216), doubleArrayOf(-.003882, -.048116, 1.051998))
            Vision.deuteranopia -> arrayOf(doubleArrayOf(.367322, .860646, -.227968), doubleArrayOf(.280085, .672501, .047413), doubleArrayOf(-.011820, .042940, .968881))
            else -> arrayOf(doubleArrayOf(1.255528, -.076749, -.178779), doubleArrayOf(-.078411, .930809, .147602), doubleArrayOf(.004733, .691367, .303900))
        }
        val c = rgb(hex).map(::linear)
        // Each matrix row is dotted with the linear channels, then clamped and re-encoded.
        return hex(m.map { row -> gamma((row.indices.sumOf { row[it] * c[it] }).coerceIn(0.0, 1.0)) }.toDoubleArray())
    }
    fun apparent(sample: Lab, ground: Lab, vision: Vision = Vision.none, area: Double = 0.08): Lab {
        // Shifts the sample away from its background; smaller areas get a stronger shift.
        val s = if (vision == Vision.none) sample else lab(simulate(hex(sample), vision))
        val g = if (vision == Vision.none) ground else lab(simulate(hex(ground), vision))
        // Area 0.08 gives boost 1, area 0.02 reaches the 1.25 cap, and area 0.5 drops to the 0.72
        // floor.
        val boost = (.08 / area.coerceAtLeast(.01)).pow(.5).coerceIn(.72, 1.25)
        // tanh caps each shift, so L moves at most 16.8 × boost, always in the direction of the
        // sample's difference from the ground.
        return Lab(
            s.l + 16.8 * boost * tanh((s.l - g.l) / 40),
            s.a + 15 * boost * tanh((s.a - g.a) / 60),
            s.b + 15 * boost * tanh((s.b - g.b) / 60)
        )
    }
    fun solve(start: Lab, target: Double, maxDistance: Double, make: (Double) -> Lab): Double {
        var lo = 0.0; var hi = maxDistance
        // Forty halvings narrow the range by 2^40; the search assumes delta rises as the parameter
        // grows, and it ends near maxDistance if the target is never reached.
        repeat(40) { val mid = (lo + hi) / 2; if (delta(start, make(mid)) < target) lo = mid else hi = mid }
        return (lo + hi) / 2
    }
    /**
     * minBy throws on an empty list, and lab(hex) is recomputed for each paper.
     */
    fun nearest(hex: String, papers: List<Paper>) = papers.minBy { delta(lab(hex), it.lab) }
}
