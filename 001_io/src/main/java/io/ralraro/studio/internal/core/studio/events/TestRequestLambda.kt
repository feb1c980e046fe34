package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.util.SpecType2
import java.io.File

class TestRequestLambda(
    private val host: RalraroRunExecutor,
    private val specFile: File,
    private val baseUrl: String,
    private val target: SpecType2
) {
    /**
     * Runs contract tests of the bound spec type against baseUrl. Only the key varies between
     * calls, so one instance serves repeated runs.
     */
    suspend fun runForUrl(key: String): Boolean {
        return host.services.contractTestService.runTests(
            specType = target,
            key = key,
            request = TestRequest(specFilePath = specFile.path, baseUrl = baseUrl),
            isResultNeeded = true
        )
    }
}
