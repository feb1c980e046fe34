package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.io.File

class TestRequestLambda(
    private val host: StudioSession,
    private val specFile: File,
    private val baseUrl: String,
    private val target: SpecType,
    private val generative: Boolean
) {
    /**
     * Runs contract tests of the bound spec type against baseUrl, with the resiliency tests when
     * generative is set. Only the key varies between calls, so one instance serves repeated runs.
     */
    suspend fun runForUrl(key: String): Boolean {
        return host.fileSync.runTests(
            specType = target,
            specificationPath = key,
            request = TestRequest(path = specFile.path, testBaseUrl = baseUrl, generative = generative, exclusions = emptyList(), selections = emptyList())
        )
    }
}
