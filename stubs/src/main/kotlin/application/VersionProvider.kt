// Stand-in for the missing shared library: application.VersionProvider (written from its callers).
package application

import picocli.CommandLine

/**
 * The core version, one line. The program's core VersionInfo (io.ralraro.enterprise.core.VersionInfo) is looked up
 * at run time, since this library is built before the program; the jar's implementation version is the fallback.
 */
class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(coreVersion())

    private fun coreVersion(): String =
        runCatching {
            val versionInfo = Class.forName("io.ralraro.enterprise.core.VersionInfo")
            val instance = versionInfo.getField("INSTANCE").get(null)
            versionInfo.getMethod("describe").invoke(instance) as String
        }.getOrNull()
            ?: VersionProvider::class.java.`package`?.implementationVersion
            ?: "unknown"
}
