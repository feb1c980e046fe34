/*
 * Builds one coverage entry for each operation of each proto spec, attaching the test records
 * whose specification path resolves to that spec file and that list the operation. An operation
 * with no matching records gets an uncovered status chosen by the test type. Every entry is marked
 * included and not omitted, and takes its CTRF spec config from the Ralraro config for the gRPC
 * protocol and protobuf spec type.
 */
package io.ralraro.grpc.coverage2

import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.model.GrpcAPIOperation
import io.ralraro.reporter.model.SpecType
import java.io.File

class GrpcCoverageReporter(private val reportContext: GrpcReportContext) {
    fun buildCoverageReport(): List<CoverageReportOperation<GrpcAPIOperation, GrpcTestResultRecord>> {
        // Each operation scans the whole record list, so the work grows as operations times
        // records.
        return reportContext.groupBySpecFile().flatMap { (specFilePath, operationSet) ->
            operationSet.map { operation ->
                val records = reportContext.testResultRecords.filter { record ->
                    matchesSpecification(record, specFilePath) && operation in record.operations
                }
                // A single matching record is enough to mark the operation covered, whatever that
                // record's result.
                val coverageStatus = if (records.isEmpty()) getUncoveredStatus() else CoverageStatus.COVERED

                CoverageReportOperation(
                    operation = operation,
                    specConfig = buildCtrfSpecConfig(specFilePath),
                    coverageStatus = coverageStatus,
                    isIncluded = isIncluded(),
                    omittedStatus = OmittedStatus.NONE,
                    testResultRecords = records,
                )
            }
        }
    }

    private fun isIncluded(): Boolean {
        return true
    }

    private fun getUncoveredStatus(): CoverageStatus {
        // Only ContractTest and Mock are accepted; any other test type throws, but only when some
        // operation has no matching records.
        return when (reportContext.testType) {
            "ContractTest" -> CoverageStatus.NOT_TESTED
            "Mock" -> CoverageStatus.NOT_USED
            else -> throw IllegalStateException("Unsupported gRPC test type: ${reportContext.testType}")
        }
    }

    private fun buildCtrfSpecConfig(file: File): CtrfSpecConfig {
        return reportContext.ralraroConfig.getCtrfSpecConfig(file, reportContext.testType, RalraroProtocol.GRPC.key, SpecType.PROTOBUF.value)
    }

    private fun matchesSpecification(record: GrpcTestResultRecord, file: File): Boolean {
        // A record without a specification never matches any spec.
        val specification = record.specification ?: return false
        val specFile = File(specification)
        return try {
            // Canonical paths resolve symlinks and relative segments, so two differently written
            // paths to the same file still match.
            specFile.canonicalFile == file.canonicalFile
        } catch (e: Exception) {
            // Fall back to normalized absolute paths when canonical resolution fails
            specFile.absoluteFile.normalize() == file.absoluteFile.normalize()
        }
    }
}
