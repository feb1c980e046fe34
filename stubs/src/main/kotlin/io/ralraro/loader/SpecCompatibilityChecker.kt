// Stand-in for the missing shared library: io.ralraro.loader.SpecCompatibilityChecker (written from its callers).
package io.ralraro.loader

import io.ralraro.core.RalraroConfig
import java.io.File

/** Tells whether a file is a specification, or an example, that a command can work on. */
interface SpecCompatibilityChecker {
    fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean
    fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean
}
