package io.ralraro.studio.internal.core.studio

import io.ralraro.studio.internal.core.studio.routes.ProxyController
import io.ralraro.studio.internal.core.studio.services.StudioServices

// The session's recording proxy, kept out of StudioSession.kt so the session does not depend on it.

private class ProxyHolder(val controller: ProxyController) : AutoCloseable {
    override fun close() {
        controller.stop()
    }
}

/** The session's proxy controller; made on first use and stopped with the session. */
val StudioSession.controller: ProxyController
    get() = StudioServices.forSession(sessionId).component(ProxyHolder::class.java) {
        ProxyHolder(
            ProxyController(
                hub, server, clientSettings.proxySettings(), projectDirectory,
                sessionId, messenger, sessionScope
            )
        )
    }.controller
