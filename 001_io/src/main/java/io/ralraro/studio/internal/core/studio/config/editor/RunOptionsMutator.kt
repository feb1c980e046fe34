/*
 * Defines what a spec-type mutator must do: take run options and a spec source, and return
 * adjusted options, or null when no change applies.
 */
package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.config2.SpecSource
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource

sealed interface RunOptionsMutator<Test, Mock> {
    val specType: SpecType
    fun mutateTest(options: Test, specSource: ProvidedSpecSource, name: String? = null): Test?
    fun mutateMock(options: Mock, specSource: SpecSource, name: String? = null): Mock?
}
