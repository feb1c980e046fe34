package io.ralraro.studio.internal.core.studio.services

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.routes.sessionOf

// Kept apart from StudioServices: StudioSession's closure (test runners, examples, mocks, proxy)
// must stay off the start path of `ralraro studio`.

/** The [StudioSession] of the current request's session. */
fun PipelineContext<Unit, ApplicationCall>.servicesOf(): StudioSession = StudioServices.sessionOf(this)

/** The [StudioSession] of the current request's session. */
val PipelineContext<Unit, ApplicationCall>.studioSession: StudioSession get() = servicesOf()
