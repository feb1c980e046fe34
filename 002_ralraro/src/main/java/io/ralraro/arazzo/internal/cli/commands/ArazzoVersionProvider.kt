/*
 * Supplies picocli's --version output as two lines, core first and then Arazzo. The second
 * VersionInfo is fully qualified because the imported name refers to the core one.
 */
package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.ralraro.core.VersionInfo
import picocli.CommandLine.IVersionProvider

class ArazzoVersionProvider : IVersionProvider {
    override fun getVersion(): Array<String> {
        return arrayOf(
            "Ralraro-Core Version: ${VersionInfo.describe()}",
            "Ralraro-Arazzo Version: ${io.ralraro.arazzo.VersionInfo.describe()}"
        )
    }
}
