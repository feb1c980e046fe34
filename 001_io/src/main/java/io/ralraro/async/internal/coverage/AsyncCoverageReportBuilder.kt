/*
 * Builds one coverage entry for each operation of each spec set that
 * provider.collectOperationSets() returns. For each operation, it keeps the provider's test result
 * records whose specification path points at the same file and that list the operation. It then
 * resolves a coverage status from those records' async results and the provider's test type. The
 * CTRF spec config is looked up by spec file, test type, protocol key and the ASYNCAPI spec type.
 * Each entry is marked applicable with OmittedStatus.NONE.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.metadata.CoverageStatusResolver
import io.ralraro.async.internal.coverage.AsyncReportContext
import io.ralraro.async.internal.report.AsyncTestResultRecord
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.SpecType
import java.io.File

internal class AsyncCoverageReportBuilder(private val provider: AsyncReportContext) {
    fun buildOperations(): List<CoverageReportOperation<AsyncAPIOperation, AsyncTestResultRecord>> =
        provider
            .collectOperationSets()
            .flatMap { (specSet, operations) ->
                val specFile = specSet.specFile
                operations.map { (operation, action) ->
                    val protocol = operation.protocol.key
                    // Scans every provider record for each operation, so the work grows with
                    // operations times records. A record that lists several operations counts
                    // toward each of them.
                    val records =
                        provider.testResultRecords.filter { record ->
                            isSpecificationFile(record, specFile) && operation in record.operations
                        }
                    // Any matching record gives COVERED, whether or not its result succeeded. With
                    // no matches, "Mock" gives NOT_USED and "ContractTest" gives NOT_TESTED.
                    val status =
                        CoverageStatusResolver.resolveStatus(
                            records.map { record -> record.asyncResult },
                            provider.testType,
                        )
                    CoverageReportOperation(
                        operation = operation,
                        ctrfSpecConfig = buildCtrfSpecConfig(specFile, protocol),
                        status = status,
                        isApplicable = isApplicable(),
                        omittedStatus = OmittedStatus.NONE,
                        testResultRecords = records,
                    )
                }
            }

    private fun isApplicable(): Boolean = true

    private fun statusFromTestType(): CoverageStatus {
        return when (provider.testType) {
            "ContractTest" -> CoverageStatus.NOT_TESTED
            "Mock" -> CoverageStatus.NOT_USED
            else -> error("Unsupported async test type: ${provider.testType}")
        }
    }

    private fun buildCtrfSpecConfig(
        file: File,
        protocol: String,
    ): CtrfSpecConfig =
        provider.ralraroConfig.getCtrfSpecConfig(
            sourceSpecPath = file,
            testType = provider.testType,
            protocol = protocol,
            specType = SpecType.ASYNCAPI.value,
        )

    // Compares canonical paths, falling back to normalized absolute paths when canonicalization fails.
    private fun isSpecificationFile(
        record: AsyncTestResultRecord,
        file: File,
    ): Boolean {
        // Records without a specification path never match any spec file, so they count toward no
        // operation.
        val specification = record.specification ?: return false
        val candidate = File(specification)
        return try {
            // Relative paths are resolved against the working directory on both sides, so a
            // relative record path and an absolute spec path for the same file compare equal.
            candidate.canonicalFile == file.canonicalFile
        } catch (_: Exception) {
            candidate.absoluteFile.normalize() == file.absoluteFile.normalize()
        }
    }
}
