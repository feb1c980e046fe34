/*
 * Carries the scenario, file example, stub source metadata and external source handle for one
 * conversion.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.NamedStubSource
import io.ralraro.core.Scenario

data class OpenApiExternalExampleConversionContext(val scenario: Scenario, val example: ExampleFromFile, val sourceMetadata: NamedStubSource, val handle: ExampleSource.ExternalSource)
