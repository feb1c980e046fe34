/*
 * Writes a contract file's inline named examples out as separate JSON files in the example
 * module's first example directory. exportInlineStubs parses the contract, names each stub after
 * its example and passes it to exportStub; a stub whose licence call or write throws is left out
 * instead of ending the run.
 */
package io.ralraro.openapi.example.fix

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import java.io.File

class InlineExampleExporter(
    private val exampleModule: ExampleModule,
    private val strict: Boolean = false,
) {
    fun exportInlineStubs(file: File): Pair<File, List<File>> {
        // Each copied stub takes its example's name, which exportStub uses as the file name.
        val inlineStubs = parseContractFileToFeature(file, strict = strict).inlineNamedStubs.map { it.stub.copy(name = it.name) }
        val firstExampleDir = exampleModule.getFirstExampleDir(file)
        val exported = inlineStubs.mapNotNull {
            runCatching {
                // Called once for each stub before writing; if it throws, runCatching skips that
                // stub.
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_EXPORTED, listOf(RalraroProtocol.HTTP), emptySet())
                exportStub(it, firstExampleDir)
            }.getOrElse { consoleLog(it); null }
        }
        // The directory is returned even when nothing was exported, paired with an empty list.
        return firstExampleDir to exported
    }

    private fun exportStub(stub: ScenarioStub, dir: File): File {
        if (dir.exists().not()) {
            dir.mkdirs()
        }
        val value = stub.toJSON()
        // The file is named after the inline example; writeText replaces any existing file with the same name.
        val file = dir.resolve(stub.name + ".json")
        logger.log("Exporting inline ${stub.name} to ${file.relativeTo(dir).path}")
        file.writeText(value.toStringLiteral())
        return file
    }
}
