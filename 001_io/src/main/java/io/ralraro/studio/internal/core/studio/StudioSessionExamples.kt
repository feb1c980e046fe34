package io.ralraro.studio.internal.core.studio

import io.ralraro.studio.internal.core.studio.context.pathResolver
import io.ralraro.studio.internal.core.studio.examples.AsyncExampleService
import io.ralraro.studio.internal.core.studio.examples.OpenApiExamplesService
import io.ralraro.studio.internal.core.studio.services.StudioServices

// The session's example services, kept out of StudioSession.kt so the session (tests, mocks, files)
// does not depend on them; made on first use and kept with the session's services.

/** The session's OpenAPI example service (shared with the session's file routes). */
val StudioSession.pathResolver: OpenApiExamplesService
    get() = StudioServices.forSession(sessionId).pathResolver

private class AsyncExamplesHolder(val service: AsyncExampleService) : AutoCloseable {
    override fun close() = Unit
}

/** The session's AsyncAPI example service. */
val StudioSession.procHandler: AsyncExampleService
    get() = StudioServices.forSession(sessionId).component(AsyncExamplesHolder::class.java) {
        AsyncExamplesHolder(AsyncExampleService(source = cacheLocation))
    }.service
