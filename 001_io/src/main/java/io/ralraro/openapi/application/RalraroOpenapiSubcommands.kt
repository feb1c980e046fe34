/*
 * Builds the subcommand list this command-line tool registers, putting two commands imported under
 * aliases ahead of the core subcommands minus the core examples command.
 */
package io.ralraro.openapi.application

import application.ExamplesCommand
import application.SpecmaticCoreSubcommands

import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.openapi.a.a.a.a as OpenApiContractGeneration
import io.ralraro.openapi.a.a.b.d as OpenApiExampleValidateCommand

import picocli.CommandLine

object RalraroOpenapiSubcommands : CliConfigurer {
    /**
     * The two aliased commands come first and the core commands follow in their own order;
     * filterNot also drops any subclass of ExamplesCommand.
     */
    override fun subcommands(): Array<Any> {
        // The core examples command is left out in favour of the OpenAPI-specific commands
        return arrayOf(
            OpenApiContractGeneration(),
            OpenApiExampleValidateCommand(),
            *SpecmaticCoreSubcommands
                .subcommands()
                .filterNot { it is ExamplesCommand }
                .toTypedArray()
        )
    }

    /**
     * Adds nothing beyond the inherited configuration of the command line.
     */
    override fun configure(cmdLine: CommandLine) {
        super.configure(cmdLine)
    }
}
