/*
 * Orders pairs of a JSON object and an integer by the integer alone, ascending.
 */
package com.lanlalor.colourstudio

import java.util.Comparator

import org.json.JSONObject

internal class SearchPagePairComparator : Comparator<Pair<JSONObject,Int>> { override fun compare(a: Pair<JSONObject,Int>, b: Pair<JSONObject,Int>) = compareValues(a.second, b.second) }
