/*
 * Picks the mutator whose spec type matches the file and applies it to test or mock run options.
 * The caller's options come back unchanged when the type cannot be found, when no mutator matches,
 * or when the mutator returns null.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import io.ralraro.studio.internal.core.studio.config2.SpecSource
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import java.io.File

object RunOptionsResolver {
    private val mutators: List<RunOptionsMutator<TestRunOptions, MockRunOptions>> = listOf(
        ArazzoRunOptionsMutator, OpenApiTestRunOptionsMutator, AsyncApiTestRunOptionsMutator
    )

    fun resolveTestOptions(file: File, options: TestRunOptions?, specSource: ProvidedSpecSource, name: String? = null): TestRunOptions? {
        // Any exception from requireSpecType is caught, and the caller's options are returned as
        // they are, even if they are null.
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return options
        val mutator = mutators.firstOrNull { it.specType == specType } ?: return options
        // Null options become a default TestRunOptions, so the mutator always has an object to
        // copy.
        return mutator.mutateTest(options ?: TestRunOptions(), specSource, name) ?: options
    }

    fun resolveMockOptions(file: File, options: MockRunOptions?, specSource: SpecSource, name: String? = null): MockRunOptions? {
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return options
        val mutator = mutators.firstOrNull { it.specType == specType } ?: return options
        return mutator.mutateMock(options ?: MockRunOptions(), specSource, name) ?: options
    }
}
