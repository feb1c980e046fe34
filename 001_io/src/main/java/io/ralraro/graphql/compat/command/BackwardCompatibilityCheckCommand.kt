/*
 * A picocli command that checks GraphQL specifications for backward compatibility by overriding
 * hooks of BackwardCompatibilityCheckBaseCommand. It supplies the comparison itself, which is
 * preceded by a license call, and loads spec files into features. It also recognises spec files by
 * extension and treats example files under an "_examples" directory as externalised examples.
 */
package io.ralraro.graphql.compat.command

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.log.logger
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.files.compat.BackwardCompatibility
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File

@Suppress("MaxLineLength")
@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    aliases = ["backward-compatibility-check"],
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of GraphQL specifications"],
)
@Category("GraphQL")
class BackwardCompatibilityCheckCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
) : BackwardCompatibilityCheckBaseCommand(options) {

    override fun checkBackwardCompatibility(
        oldFeature: IFeature,
        newFeature: IFeature,
    ): BackwardCompatibilityCheckResult {
        // The license call comes first, so the comparison below runs only after it returns.
        LicenseResolver.utilize(
            product = LicensedProduct.ENTERPRISE,
            feature = RalraroFeature.BACKWARD_COMPATIBILITY_CHECK,
            protocols = listOf(RalraroProtocol.GRAPHQL),
        )

        return BackwardCompatibilityCheckResult(
            backwardCompatibilityResult = BackwardCompatibility.check(
                oldFeature = oldFeature,
                newFeature = newFeature,
            ),
        )
    }

    override fun getFeatureFromSpecPath(path: String): io.ralraro.core.IFeature {
        return loadFeature(path)
    }

    /**
     * Info logging is switched off while parsing, and the finally block turns it back on even when
     * parsing throws. It ends enabled whatever its state was before the call.
     */
    fun loadFeature(path: String): Feature {
        // Suppress info logging of spec files
        logger.disableInfoLogging()
        try {
            val specification = GraphQLSpecification.parseFile(path)
            return specification.toFeature()
        } finally {
            logger.enableInfoLogging()
        }
    }

    /**
     * Returns an empty set whatever files are passed in.
     */
    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> = emptySet()

    /**
     * Uses the schema file name unchanged as the regex pattern.
     */
    override fun regexForMatchingReferred(schemaFileName: String): String = schemaFileName

    override fun File.isValidFileFormat(): Boolean = this.isValidSpec()

    /**
     * Compares the extension case-sensitively, so "schema.GRAPHQL" is rejected here, unlike
     * isGraphQlFile, which lowercases first.
     */
    override fun File.isValidSpec(): Boolean = this.extension == "graphqls" || this.extension == "graphql"

    /**
     * The file qualifies only if it is a regular file, GraphQLExample accepts it, and some
     * ancestor directory, walked upward until parentFile is null, has a name ending in
     * "_examples". For example, the ancestor "api_examples" qualifies "api_examples/sub/ex".
     */
    override fun File.isExternalisedExample(): Boolean = this.isFile
        && GraphQLExample.isExampleFile(this)
        && generateSequence(this.parentFile, ::parentDirectory).any { it.name.endsWith("_examples") }

    private fun parentDirectory(file: File): File? = file.parentFile
}
