package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.examples.OpenApiExamplesService
import io.ralraro.studio.internal.core.studio.pathResolver
import io.ralraro.studio.internal.core.studio.services.StudioServices

// Apart from SessionAccess.kt: only the example routes need the example services.

/**
 * The example services of the current request's session: its OpenAPI example service (the AsyncAPI
 * one is in AsyncExampleServices.kt), its config and the directory the examples of its
 * specifications are looked up under.
 */
class ExampleServices(internal val session: StudioSession) {
    val openApiExamplesService: OpenApiExamplesService get() = session.pathResolver
    val config: RalraroConfig get() = session.getRalraroConfig()
    val examplesDirPath: String get() = session.projectDirectory

    fun openApiExamples(): OpenApiExamplesService = openApiExamplesService
    fun ralraroConfig(): RalraroConfig = config
    fun examplesPath(): String = examplesDirPath
    fun examplesRootPath(): String = examplesDirPath
}

fun StudioServices.of(context: PipelineContext<Unit, ApplicationCall>): ExampleServices = ExampleServices(sessionOf(context))

fun StudioServices.forContext(context: PipelineContext<Unit, ApplicationCall>): ExampleServices = of(context)

