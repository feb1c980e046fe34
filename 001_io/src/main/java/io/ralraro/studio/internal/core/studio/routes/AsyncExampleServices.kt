package io.ralraro.studio.internal.core.studio.routes

import io.ralraro.studio.internal.core.studio.examples.AsyncExampleService
import io.ralraro.studio.internal.core.studio.procHandler

// Apart from ExampleServices.kt, so the OpenAPI example routes land without the AsyncAPI service.

/** The AsyncAPI example service of the current request's session. */
fun ExampleServices.asyncExampleService(): AsyncExampleService = session.procHandler
