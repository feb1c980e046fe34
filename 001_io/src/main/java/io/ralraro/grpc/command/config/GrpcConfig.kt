/*
 * Shared contract for gRPC configs: proto import paths and an optional protoc version.
 */
package io.ralraro.grpc.command.config

sealed interface GrpcConfig {
    val importPaths: List<String>
    val protocVersion: String?
}
