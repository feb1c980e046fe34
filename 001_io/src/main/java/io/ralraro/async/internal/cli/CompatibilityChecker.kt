/*
 * Tells the loader which files this module handles. A specification is any file that AsyncSpec can
 * load, with error logging turned off. An example is any file with a .json extension. The config
 * is not used.
 */
package io.ralraro.async.internal.cli

import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class CompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(
        file: File,
        ralraroConfig: RalraroConfig
    ): Boolean {
        return AsyncSpec.FACTORY.isLoadableSpec(file, logErrors = false)
    }

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean {
        return file.extension == "json"
    }
}
