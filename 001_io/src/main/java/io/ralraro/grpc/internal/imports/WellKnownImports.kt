package io.ralraro.grpc.internal.imports

/**
 * Imports of the protos that ship with protobuf itself, e.g. "google/protobuf/timestamp.proto".
 */
object WellKnownImports {
    fun isWellKnown(importName: String): Boolean = importName.startsWith("google/protobuf/")
}
