package io.ralraro.studio.internal.core.studio.services

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Which session works on which project directory, so code that only knows a project (a workflow
 * run, for instance) can tell whose it is. Sessions are entered with [registerSession] from the
 * registrations of [StudioServices].
 */
object ProjectSessions {
    private val projects = ConcurrentHashMap<String, String>()

    /** The user of the session working in a project; blank when no session is registered there. */
    class ProjectOwner(private val name: String) {
        fun userName(): String = name
    }

    fun registerSession(sessionId: String) {
        val registration = StudioServices.registrationOf(sessionId) ?: return
        projects[canonical(registration.projectDirectory)] = sessionId
    }

    fun unregisterSession(sessionId: String) {
        projects.values.removeIf { it == sessionId }
    }

    fun forProject(projectPath: String): ProjectOwner {
        val sessionId = projects[canonical(projectPath)]
        return ProjectOwner(sessionId?.let { StudioServices.registrationOf(it)?.userName() }.orEmpty())
    }

    private fun canonical(path: String): String = File(path).canonicalPath
}
