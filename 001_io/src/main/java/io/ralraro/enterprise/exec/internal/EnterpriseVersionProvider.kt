/*
 * Supplies picocli's version text as two lines, one for the enterprise build and one for the core
 * module.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.enterprise.executable.VersionInfo
import picocli.CommandLine

class EnterpriseVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        return arrayOf(
            "Ralraro Enterprise ${VersionInfo.describe()}",
            "Ralraro Core ${io.ralraro.enterprise.core.VersionInfo.describe()}"
        )
    }
}
