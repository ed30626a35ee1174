/*
 * Picks up to five representative colours from a pixel array with k-means. The colours are
 * returned darkest first, with duplicate hex values removed.
 */
package com.lanlalor.colourstudio

import android.graphics.Color

object PhotoCluster {
    // k-means (5 clusters, 16 rounds) over RGB, seeded from evenly spaced pixels
    fun colours(pixels: IntArray): List<String> {
        // An empty array would leave nothing to seed from.
        require(pixels.isNotEmpty())
        val points = pixels.map { rgb -> doubleArrayOf(Color.red(rgb) / 255.0, Color.green(rgb) / 255.0, Color.blue(rgb) / 255.0) }
        // Seeds at indices (n-1)*i/4. With 9 pixels that is 0, 2, 4, 6 and 8. With 1 pixel all
        // five seeds are the same, so distinct leaves one colour.
        var centers = List(5) { points[(points.size - 1) * it / 4].copyOf() }
        repeat(16) {
            val sums = Array(5) { DoubleArray(3) }; val counts = IntArray(5)
            points.forEach { p ->
                val nearest = centers.indices.minBy { i -> centers[i].indices.sumOf { d -> (p[d] - centers[i][d]) * (p[d] - centers[i][d]) } }
                counts[nearest]++; p.indices.forEach { d -> sums[nearest][d] += p[d] }
            }
            // A cluster that gained no points keeps its old centre instead of dividing by zero.
            centers = centers.indices.map { i -> if (counts[i] > 0) DoubleArray(3) { sums[i][it] / counts[i] } else centers[i] }
        }
        return centers.map { ColourEngine.hex(it) }.distinct().sortedBy { ColourEngine.lab(it).l }
    }
}
