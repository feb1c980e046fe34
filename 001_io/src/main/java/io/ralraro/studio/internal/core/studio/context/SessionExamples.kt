package io.ralraro.studio.internal.core.studio.context

import io.ralraro.studio.internal.core.studio.examples.OpenApiExamplesService
import io.ralraro.studio.internal.core.studio.services.SessionServices
import io.ralraro.studio.internal.settings.StudioSettings

// Apart from SessionSpecServices.kt, so the session's tests and workflows do not depend on the
// examples service.

private class ExamplesHolder(val service: OpenApiExamplesService) : AutoCloseable {
    override fun close() = Unit
}

/** The session's OpenAPI examples, cached per spec file; a saved file drops its entries (evictCache). */
val SessionServices.pathResolver: OpenApiExamplesService
    get() = component(ExamplesHolder::class.java) {
        ExamplesHolder(OpenApiExamplesService(workspace = StudioSettings.cacheLocation())).also { holder ->
            addFileCache { path -> holder.service.evictCache(path) }
        }
    }.service
