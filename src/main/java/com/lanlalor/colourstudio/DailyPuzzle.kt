package com.lanlalor.colourstudio

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/** Three rounds a day, drawn from the papers with a seed from the date, so every device shares the day's puzzle. */
object DailyPuzzle {
    data class Round(val prompt: String, val samples: List<String>, val grounds: List<String>, val options: List<String>, val answer: Int, val explanation: String)

    // Puzzle 1 was the first day of 2025.
    private val first = LocalDate.of(2025, 1, 1)
    fun number(date: LocalDate): Int = ChronoUnit.DAYS.between(first, date).toInt() + 1

    fun rounds(date: LocalDate, papers: List<Paper>): List<Round> {
        val random = Seeded(date.toEpochDay().toULong())
        return listOf(lightest(random, papers), context(random, papers), oddOneOut(random, papers))
    }

    private fun lab(paper: Paper) = ColourEngine.lab(paper.hex)
    private fun delta(a: Paper, b: Paper) = ColourEngine.delta(lab(a), lab(b))
    private fun pick(random: Seeded, papers: List<Paper>) = papers[random.int(papers.size)]
    // Tiles are tapped by place, so the options name the tiles in the same order.
    private fun tileOptions(count: Int) = List(count) { "Tile ${it + 1}" }

    private fun lightest(random: Seeded, papers: List<Paper>): Round {
        var tiles: List<Paper>
        // Redrawn until the lightest tile leads by 5 L*, so a careful eye can settle it.
        do {
            val pool = papers.toMutableList()
            tiles = List(3) { pool.removeAt(random.int(pool.size)) }
        } while (tiles.map { lab(it).l }.sortedDescending().let { it[0] - it[1] } < 5)
        val answer = tiles.indices.maxBy { lab(tiles[it]).l }
        return Round("Which tile is the lightest?", tiles.map { it.hex }, emptyList(), tileOptions(3), answer,
            "Tile ${answer + 1}, ${tiles[answer].name}, has the highest lightness: L* ${lab(tiles[answer]).l.roundToInt()}. Strong hues can pass for lighter than they are.")
    }

    private fun context(random: Seeded, papers: List<Paper>): Round {
        val ground = pick(random, papers)
        // The second ground is the paper most different from the first, so the two pull hardest.
        val far = papers.maxBy { delta(ground, it) }
        val rest = papers - ground - far
        val sample = pick(random, rest)
        // On half the days the plate shows one paper twice, on the others its nearest neighbour.
        val other = if (random.bool()) sample else ColourEngine.nearest(sample.hex, rest - sample)
        // Below ΔE00 1 no eye can part the two, so they count as one paper.
        val same = delta(sample, other) < 1
        val seen = ColourEngine.delta(ColourEngine.apparent(lab(sample), lab(ground)), ColourEngine.apparent(lab(other), lab(far)))
        return Round("Are the two small squares the same paper?", listOf(sample.hex, other.hex), listOf(ground.hex, far.hex),
            listOf("The same paper", "Two different papers"), if (same) 0 else 1,
            (if (same) "Both squares are ${sample.name}." else "They are ${sample.name} and ${other.name}, ΔE00 ${"%.1f".format(delta(sample, other))} apart.") +
                " On their grounds they look about ΔE00 ${"%.1f".format(seen)} apart.")
    }

    private fun oddOneOut(random: Seeded, papers: List<Paper>): Round {
        val a = pick(random, papers)
        val b = ColourEngine.nearest(a.hex, papers - a)
        val close = delta(a, b)
        // The odd paper sits well away from both neighbours, so only one tile can be the answer.
        val odd = pick(random, papers.filter { delta(it, a) > close + 10 && delta(it, b) > close + 10 })
        val tiles = mutableListOf(a, b).apply { add(random.int(3), odd) }
        // The odd one out is the tile whose two companions lie closest together by ΔE00.
        val answer = tiles.indices.minBy { i -> tiles.filterIndexed { j, _ -> j != i }.let { (x, y) -> delta(x, y) } }
        return Round("Two of these tiles are near neighbours. Which is the odd one out?", tiles.map { it.hex }, emptyList(), tileOptions(3), answer,
            "Tile ${answer + 1}, ${tiles[answer].name}, is the odd one out: ${a.name} and ${b.name} are only ΔE00 ${"%.1f".format(close)} apart.")
    }
}
