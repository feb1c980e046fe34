package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import java.io.File

class AsyncTestRequestLambda(
    private val host: RalraroRunExecutor,
    private val specFile: File
) {
    /**
     * Binds the spec file so only the run key varies between calls, and the result is requested.
     */
    suspend fun runForSpec(key: String): Boolean {
        return host.services.asyncTestRunner().runTests(
            key = key,
            request = AsyncTestRequest(specFilePath = specFile.path),
            isResultNeeded = true
        )
    }
}
