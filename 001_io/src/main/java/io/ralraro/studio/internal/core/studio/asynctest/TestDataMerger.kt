package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.studio.internal.core.studio.dto.TestData

/**
 * Puts the fixture exchanges around the test's own: before-fixtures first, then the test, then
 * after-fixtures. Requests and responses keep the same positions, so index i of both lists is one
 * exchange.
 */
object TestDataMerger {
    fun merge(data: TestData, before: List<FixtureDrillDownData>, after: List<FixtureDrillDownData>): TestData {
        if (before.isEmpty() && after.isEmpty()) return data
        return data.copy(
            request = before.map { it.request } + data.request + after.map { it.request },
            response = before.map { it.response } + data.response + after.map { it.response }
        )
    }
}
