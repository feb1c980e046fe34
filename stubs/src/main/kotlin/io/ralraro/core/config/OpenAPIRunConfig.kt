// Stand-in for the missing shared library: io.ralraro.core.config.OpenAPITestConfig, OpenAPIMockConfig (written
// from their callers): updates of the free-form config map of a v2 "config" entry.
package io.ralraro.core.config

import io.ralraro.core.ResiliencyTestsConfig

object OpenAPITestConfig {
    fun updateWithBaseUrl(config: Map<String, Any?>, baseUrl: String, resiliencyTests: ResiliencyTestsConfig?): Map<String, Any?> {
        val updated = config - setOf("host", "port", "basePath") + ("baseUrl" to baseUrl)
        return if (resiliencyTests?.enable == null) updated else updated + ("resiliencyTests" to mapOf("enable" to resiliencyTests.enable.name))
    }
}

object OpenAPIMockConfig {
    fun updateWithPort(config: Map<String, Any?>, port: Int): Map<String, Any?> = config - "baseUrl" + ("port" to port)
}
