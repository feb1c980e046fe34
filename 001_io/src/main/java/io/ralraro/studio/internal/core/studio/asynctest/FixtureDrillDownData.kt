/*
 * Pairs a fixture phase with its request and response data; either may be null.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.enterprise.fixture.FixturePhase
import io.ralraro.studio.internal.core.studio.dto.mock.IOData

data class FixtureDrillDownData(
    val phase: FixturePhase,
    val request: IOData?,
    val response: IOData?
)
