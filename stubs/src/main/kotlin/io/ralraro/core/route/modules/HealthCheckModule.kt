// Stand-in for the missing shared library: io.ralraro.core.route.modules.HealthCheckModule (written from its callers).
package io.ralraro.core.route.modules

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.core.HttpRequest

/** The health endpoint of the mock servers: `GET /actuator/health` answers `{"status":"UP"}`. */
object HealthCheckModule {
    private const val HEALTH_PATH = "/actuator/health"

    fun isHealthCheckRequest(httpRequest: HttpRequest): Boolean =
        httpRequest.method.equals("GET", ignoreCase = true) && httpRequest.path?.trimEnd('/') == HEALTH_PATH

    fun configureHealthCheckModule(application: Application) {
        application.routing {
            get(HEALTH_PATH) {
                call.respondText("""{"status":"UP"}""", ContentType.Application.Json)
            }
        }
    }
}
