/*
 * Tells the spec loader which files the gRPC module handles. Specifications are the files that
 * pass isProtoFile, and examples are any file with a .json extension, whatever directory it sits
 * in.
 */
package io.ralraro.grpc.backwardcompat

import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.proto.isProtoFile
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class GrpcSpecCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(
        file: File,
        ralraroConfig: RalraroConfig,
    ): Boolean {
        return file.isProtoFile()
    }

    override fun isCompatibleExample(
        file: File,
        ralraroConfig: RalraroConfig,
    ): Boolean {
        return file.extension == "json"
    }
}
