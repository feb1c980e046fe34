package io.ralraro.studio.internal.core.studio

import io.ralraro.studio.internal.core.studio.examples.AsyncExampleService
import io.ralraro.studio.internal.core.studio.services.StudioServices

// The session's AsyncAPI example service, apart from the OpenAPI one (StudioSessionExamples.kt) so
// either lands without the other.

private class AsyncExamplesHolder(val service: AsyncExampleService) : AutoCloseable {
    override fun close() = Unit
}

/** The session's AsyncAPI example service. */
val StudioSession.procHandler: AsyncExampleService
    get() = StudioServices.forSession(sessionId).component(AsyncExamplesHolder::class.java) {
        AsyncExamplesHolder(AsyncExampleService(source = cacheLocation))
    }.service
