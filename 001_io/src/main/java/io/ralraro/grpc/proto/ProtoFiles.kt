/*
 * Detects proto files by file extension, ignoring case, for both File objects and path strings.
 */
package io.ralraro.grpc.proto

import java.io.File

private const val PROTO_EXTENSION = "proto"

fun File.isProtoFile(): Boolean {
    return extension.lowercase() == PROTO_EXTENSION
}

fun String.isProtoFile(): Boolean = File(this).isProtoFile()
