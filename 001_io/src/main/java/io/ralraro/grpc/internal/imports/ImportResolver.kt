package io.ralraro.grpc.internal.imports

/**
 * Reads the source of a well-known proto from the protobuf-java jar, which carries them.
 */
object ImportResolver {
    fun bundledSource(importName: String): String? =
        ImportResolver::class.java.classLoader.getResourceAsStream(importName)?.use { it.readBytes().toString(Charsets.UTF_8) }
}
