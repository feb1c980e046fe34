/*
 * Holds the shared category label that the Arazzo command-line commands are grouped under.
 */
package io.ralraro.arazzo.internal.cli.commands

object ArazzoCommandCategory {
    const val category = "Arazzo commands"
}
