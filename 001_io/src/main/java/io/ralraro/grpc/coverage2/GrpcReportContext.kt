/*
 * Holds the test records, parsed proto specs, config and test type for the reporter;
 * groupBySpecFile pairs each spec's specDir with its operations, and the set merges equal pairs.
 */
package io.ralraro.grpc.coverage2

import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.grpc.proto2.ProtoSpec

data class GrpcReportContext(
    val testResultRecords: List<GrpcTestResultRecord>,
    val specifications: List<ProtoSpec>,
    val ralraroConfig: RalraroConfig,
    val testType: String,
) {
    fun groupBySpecFile(): Set<GrpcSpecWithOperations> =
        specifications.map { GrpcSpecWithOperations(it.specDir, it.toOperations()) }.toSet()
}
