/*
 * Holds the shared working-directory name and the test switch: the system property isTestProfile
 * equal to "true" disables proto extraction.
 */
@file:JvmName("GrpcTemplateCommandKt")

package io.ralraro.grpc.application

const val tempProtoFilesDirPath = ".ralraro_grpc_working_dir"

internal fun isTestProfile(): Boolean = System.getProperty("isTestProfile") == "true"

internal fun ensureGrpcProtoResourcesAvailable() {
    if (isTestProfile()) return
    GrpcProtoResources.ensureAvailable()
}
