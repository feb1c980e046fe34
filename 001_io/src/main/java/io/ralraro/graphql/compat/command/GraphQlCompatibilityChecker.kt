/*
 * Tells the loader which files are GraphQL: specifications by isGraphQlFile's extension check,
 * examples by GraphQLExample.isExampleFile. Neither check reads the RalraroConfig argument.
 */
package io.ralraro.graphql.compat.command

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class GraphQlCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(
        file: File,
        ralraroConfig: RalraroConfig,
    ): Boolean = file.isGraphQlFile()

    override fun isCompatibleExample(
        file: File,
        ralraroConfig: RalraroConfig,
    ): Boolean = GraphQLExample.isExampleFile(file)
}
