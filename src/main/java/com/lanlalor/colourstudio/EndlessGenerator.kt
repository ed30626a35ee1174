/*
 * Builds one colour-sorting round for a level from a seeded generator. The level picks the sort
 * axis, the target gap and the chip count. Chips are then built as a chain in which each step,
 * found by ColourEngine.solve, moves along that axis alone, and the chain is retried until every
 * chip is in gamut. The hex solution is shuffled into a starting order, and the mean adjacent
 * delta goes to SortRound.
 */
package com.lanlalor.colourstudio

import kotlin.math.max
import kotlin.math.pow

/** Endless rounds: the gap shrinks each level and the sort axis cycles. */
object EndlessGenerator {
    fun round(level: Int, seed: ULong, vision: Vision): SortRound {
        val r = Seeded(seed)
        // Hue sorts are default-mode only.
        val axes = if (vision == Vision.none) listOf("lightness", "chroma", "hue")
        else listOf("lightness", "chroma")
        // level must be at least 1, otherwise the index is negative. With default vision, level 1
        // gives lightness, level 3 gives hue and level 4 wraps back to lightness; other vision
        // modes alternate between two axes.
        val axis = axes[(level - 1) % axes.size]
        // Level 1 gives 12, and level 10 gives 12·0.88⁹ ≈ 3.80. From level 16 on (12·0.88¹⁵ ≈
        // 1.76), the 1.8 floor applies.
        val gap = max(1.8, 12 * 0.88.pow(level - 1))
        // Levels 1–3 use 5 chips, levels 4–9 use 6, and levels from 10 on use 7.
        val n = if (level < 4) 5 else if (level < 10) 6 else 7
        var chips = emptyList<Lab>()
        for (attempt in 0 until 120) {
            // tighten rises from 0 toward 119/120, so later attempts draw from a lower chroma
            // range, with a floor of 3.5 for the upper bound.
            val tighten = attempt / 120.0
            val hue = r.double(0.0, 360.0)
            val lightness = r.double(48.0, 70.0)
            val chroma = r.double(3.0, max(3.5, 28 * (1 - tighten)))
            val secondary = when (axis) {
                "lightness" -> ColourEngine.lch(r.double(22.0, 40.0), chroma, hue)
                "chroma" -> ColourEngine.lch(lightness, r.double(1.0, 5.0), hue)
                else -> ColourEngine.lch(r.double(56.0, 72.0), r.double(20.0, max(21.0, 36 * (1 - tighten))), hue)
            }
            val candidates = mutableListOf(secondary)
            repeat(n - 1) {
                val previous = candidates.last()
                val next = when (axis) {
                    "lightness" -> {
                        // solve gets the target gap and a bound of 40, or 90 for hue below. Its
                        // result shifts only the axis coordinate of the previous chip.
                        val step = ColourEngine.solve(previous, gap, 40.0) { value: Double -> Lab(previous.l + value, previous.a, previous.b) }
                        Lab(previous.l + step, previous.a, previous.b)
                    }
                    "chroma" -> {
                        val step = ColourEngine.solve(previous, gap, 40.0) { value: Double -> ColourEngine.lch(previous.l, previous.chroma + value, previous.hue) }
                        ColourEngine.lch(previous.l, previous.chroma + step, previous.hue)
                    }
                    else -> {
                        val step = ColourEngine.solve(previous, gap, 90.0) { value: Double -> ColourEngine.lch(previous.l, previous.chroma, previous.hue + value) }
                        ColourEngine.lch(previous.l, previous.chroma, previous.hue + step)
                    }
                }
                candidates.add(next)
            }
            // The first attempt whose whole chain is in gamut and below L 96 wins; otherwise fresh
            // draws are taken.
            if (candidates.all { ColourEngine.inGamut(it) && it.l < 96.0 }) {
                chips = candidates
                break
            }
        }
        // The ladder is made of neutral greys. At level 1 (n 5, gap 12) it gives L 25, 39.4, 53.8,
        // 68.2 and 82.6.
        if (chips.isEmpty()) {
            // Pathological fallback: a monotonic ladder is always valid; never trust
            // whichever later, out-of-gamut attempt happens to be left in scope.
            chips = List<Lab>(n) { index -> Lab(25 + index * gap * 1.2, 0.0, 0.0) }
        }
        // distinct() can leave fewer than n entries when two chips round to the same hex.
        val solution = chips.map { ColourEngine.hex(it) }.distinct()
        var scrambled = solution.toMutableList()
        repeat(20) {
            // This is a Fisher–Yates pass whose indices come from r.
            for (index in scrambled.lastIndex downTo 1) {
                val other = r.int(index + 1)
                val held = scrambled[index]; scrambled[index] = scrambled[other]; scrambled[other] = held
            }
            if (scrambled != solution && scrambled != solution.reversed()) return@repeat
        }
        // If the order still matches the solution or its reverse, the solution's first two chips
        // are swapped, so the starting order is neither.
        if (scrambled == solution || scrambled == solution.reversed()) {
            scrambled = solution.toMutableList(); val swap = scrambled[0]; scrambled[0] = scrambled[1]; scrambled[1] = swap
        }
        // Deltas are taken from the rounded hex values, so the average reflects the chips as
        // shown.
        val adjacent = solution.zipWithNext { a, b -> ColourEngine.delta(ColourEngine.lab(a), ColourEngine.lab(b)) }
        return SortRound(axis, solution, scrambled, adjacent.average())
    }
}
