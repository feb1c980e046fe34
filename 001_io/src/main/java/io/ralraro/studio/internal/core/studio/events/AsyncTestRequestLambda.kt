/*
 * Binds a session and spec file so that a spec key can later start a test run through the
 * session's project sync, returning its Boolean result.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import java.io.File

class AsyncTestRequestLambda(
    private val host: StudioSession,
    private val specFile: File
) {
    suspend fun runForSpec(key: String): Boolean {
        return host.projectSync.runTests(
            specKey = key,
            request = AsyncTestRequest(specFilePath = specFile.path)
        )
    }
}
