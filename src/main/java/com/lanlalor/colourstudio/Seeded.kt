/*
 * Gives a repeatable number stream from a 64-bit seed. next() steps state by a constant and mixes
 * its bits, and the bounded helpers build on next().
 */
package com.lanlalor.colourstudio

class Seeded(seed: ULong) {
    private var state = seed
    fun next(): ULong {
        state += 0x9E3779B97F4A7C15uL
        var value = state
        value = (value xor (value shr 30)) * 0xBF58476D1CE4E5B9uL
        value = (value xor (value shr 27)) * 0x94D049BB133111EBuL
        return value xor (value shr 31)
    }
    fun bounded(limit: ULong): ULong {
        require(limit > 0uL)
        var low: ULong
        var high: ULong
        // High word of the 128-bit product next() * limit, rejecting the biased low range.
        do {
            val n = next()
            low = n * limit
            val mask = 0xFFFFFFFFuL
            val n0 = n and mask
            val n1 = n shr 32
            val b0 = limit and mask
            val b1 = limit shr 32
            val p = n0 * b0
            val t = n1 * b0 + (p shr 32)
            val u = (t and mask) + n0 * b1
            high = n1 * b1 + (t shr 32) + (u shr 32)
        } while (low < limit && low < (0uL - limit) % limit)
        return high
    }
    fun int(n: Int) = bounded(n.toULong()).toInt()
    /**
     * The result is taken from bit 17 of the next value.
     */
    fun bool() = ((next() shr 17) and 1uL) == 0uL
    fun double(a: Double, b: Double) =
        (b - a) * bounded(9_007_199_254_740_993uL).toDouble() / 9_007_199_254_740_992.0 + a
}
