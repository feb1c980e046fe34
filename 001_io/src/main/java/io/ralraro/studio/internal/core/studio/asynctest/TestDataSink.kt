/*
 * A single-method callback that delivers one TestData record with its spec key, representation and
 * config.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.TestData

fun interface TestDataSink {
    fun send(specKey: String, representation: DataRepresentation, data: TestData, config: DataConfig)
}
