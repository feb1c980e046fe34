/*
 * Pairs a spec file path with the set of gRPC operations taken from it.
 */
package io.ralraro.grpc.coverage2

import io.ralraro.reporter.model.GrpcAPIOperation
import java.io.File

data class GrpcSpecWithOperations(
    val specFile: File,
    val operations: Set<GrpcAPIOperation>
)
