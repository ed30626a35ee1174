/*
 * Lets Grouping operations such as eachCount tally identical strings, since each string is its own
 * key.
 */
package com.lanlalor.colourstudio

class StringGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator() = source.iterator()

    override fun keyOf(element: String) = element
}
