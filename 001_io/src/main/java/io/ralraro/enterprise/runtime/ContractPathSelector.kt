/*
 * Lets a command decide which contract paths it accepts, given its picocli command line and
 * command name.
 */
package io.ralraro.enterprise.runtime

import io.ralraro.core.utilities.ContractPathData
import picocli.CommandLine

interface ContractPathSelector {
    val commandLine: CommandLine
    val commandName: String

    fun matches(data: ContractPathData, includeResolvedContracts: Boolean): Boolean

    /**
     * Passes strict through as includeResolvedContracts; an empty list gives false.
     */
    fun matchesAny(data: List<ContractPathData>, strict: Boolean): Boolean {
        return when {
            data.isEmpty() -> false
            else -> data.any { matches(it, strict) }
        }
    }

    fun filterPaths(paths: List<String>, filters: List<String>): List<String>
}
