/*
 * Bundles a paper's id, name, hex colour, Lab value and family.
 */
package com.lanlalor.colourstudio

data class Paper(val id: Int, val name: String, val hex: String, val lab: Lab, val family: String)
