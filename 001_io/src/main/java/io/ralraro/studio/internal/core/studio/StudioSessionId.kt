package io.ralraro.studio.internal.core.studio

import io.ktor.server.application.ApplicationCall
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ralraro.studio.internal.core.studio.dto.RalraroSession

// Apart from StudioApplication.kt: the session services read the caller's session id, and must not
// depend on every route group setupStudio mounts.

fun ApplicationCall.getRalraroSession(): RalraroSession? = sessions.get<RalraroSession>()

fun ApplicationCall.sessionIdOrNull(): String? = getRalraroSession()?.id

/** The caller's session id; empty when the caller has no session. */
val ApplicationCall.sessionId: String get() = sessionIdOrNull().orEmpty()

fun sessionId(call: ApplicationCall): String = call.sessionId
