/*
 * Holds shared gRPC string constants: system property keys such as HOST and PORT, a default protoc
 * version, a log tag, error field names and a report directory suffix.
 */
package io.ralraro.grpc

const val HOST = "HOST"
const val PORT = "PORT"
const val IMPORT_PATHS = "IMPORT_PATHS"
const val PROTOC_VERSION = "PROTOC_VERSION"
const val DEFAULT_PROTOC_VERSION = "3.11.4"
const val RALRARO_TAG = "[Ralraro gRPC]"
const val REPEATED = "REPEATED"
const val RALRARO_GENERATIVE_TESTS = "RALRARO_GENERATIVE_TESTS"
const val EXAMPLES_DIR = "EXAMPLES_DIR"
const val ERROR_CODE = "errorCode"
const val ERROR_MESSAGE = "errorMessage"
const val GRPC_REPORT_DIR_SUFFIX = "grpc"
