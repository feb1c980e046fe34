/*
 * Pairs a scenario with the HTTP request to retry for it, plus a key used in failure messages.
 * MonitorLink builds its request from the monitor scenario, sent to the link's URL. ReuseRequest
 * keeps the request it is given.
 */
package io.ralraro.enterprise.retry

import io.ralraro.core.HttpRequest
import io.ralraro.core.Scenario

sealed interface ScenarioLink {
    val key: String
    val testScenario: Scenario
    val request: HttpRequest

    data class Link(val url: String, val rel: String? = null, val title: String? = null)

    data class MonitorLink(
        override val testScenario: Scenario,
        val monitorScenario: Scenario,
        val link: Link
    ) : ScenarioLink {
        /**
         * Because this is lazy, the request is generated once, and every attempt and the key share
         * that same object.
         */
        override val request: HttpRequest by lazy { buildRequest() }
        override val key: String by lazy { buildKey() }

        // The monitor scenario's request, sent to the URL of the link
        private fun buildRequest(): HttpRequest {
            return monitorScenario.generateHttpRequest().updatePath(link.url)
        }

        private fun buildKey(): String {
            // A null method becomes empty: a GET link to /x gives "GET /x", and no method gives "
            // /x".
            val method = request.method ?: ""
            return "${method} ${link.url}"
        }
    }

    data class ReuseRequest(
        override val testScenario: Scenario,
        override val request: HttpRequest
    ) : ScenarioLink {
        /**
         * This is computed once at construction, and a null method or path becomes an empty
         * string.
         */
        override val key: String = "${request.method ?: ""} ${request.path ?: ""}"
    }
}
