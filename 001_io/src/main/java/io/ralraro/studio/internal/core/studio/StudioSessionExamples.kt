package io.ralraro.studio.internal.core.studio

import io.ralraro.studio.internal.core.studio.context.pathResolver
import io.ralraro.studio.internal.core.studio.examples.OpenApiExamplesService
import io.ralraro.studio.internal.core.studio.services.StudioServices

// The session's OpenAPI example service, kept out of StudioSession.kt so the session (tests, mocks,
// files) does not depend on it; made on first use and kept with the session's services.

/** The session's OpenAPI example service (shared with the session's file routes). */
val StudioSession.pathResolver: OpenApiExamplesService
    get() = StudioServices.forSession(sessionId).pathResolver
