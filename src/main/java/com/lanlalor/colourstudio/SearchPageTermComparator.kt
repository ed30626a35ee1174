/*
 * Orders JSON objects ascending by the text that the text helper reads for "term".
 */
package com.lanlalor.colourstudio

import java.util.Comparator

import org.json.JSONObject

internal class SearchPageTermComparator : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject) = compareValues(text(a,"term"), text(b,"term")) }
