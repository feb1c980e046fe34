/*
 * Holds the shared command group label that ArazzoTestCommand is categorized under.
 */
package io.ralraro.arazzo.internal.commands

object ArazzoCommandNames {
    const val COMMAND_GROUP = "Arazzo commands"
}
