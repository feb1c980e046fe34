// Stand-in for the missing shared library: io.ralraro.core.utilities.Flags (written from its callers).
package io.ralraro.core.utilities

/** Named settings read from a JVM system property, else from an environment variable of the same name. */
object Flags {
    fun getStringValue(flagName: String): String? =
        System.getProperty(flagName) ?: System.getenv(flagName)

    fun getBooleanValue(flagName: String, default: Boolean = false): Boolean =
        getStringValue(flagName)?.trim()?.takeIf { it.isNotEmpty() }?.toBoolean() ?: default

    fun getIntValue(flagName: String): Int? = getStringValue(flagName)?.trim()?.toIntOrNull()

    fun getCommaSeparatedList(flagName: String): List<String>? =
        getStringValue(flagName)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
}
