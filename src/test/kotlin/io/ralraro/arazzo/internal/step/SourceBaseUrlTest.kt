package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.TestRunContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class SourceBaseUrlTest {
    private val spec = File("src/test/resources/arazzo/workflow-test/pets-servers.yaml")

    private fun executorWith(context: TestRunContext, settings: ArazzoSettings = ArazzoSettings()): ExtractedServer {
        ArazzoContractTests.threadContextLocal.set(context)
        try {
            return OpenApiData.createFromFile("pets", spec, settings).executor
        } finally {
            ArazzoContractTests.threadContextLocal.remove()
        }
    }

    @Test
    fun `an OpenAPI source is called at its configured url, else the spec server at the chosen index, else the fallback url`() {
        val fallback = "http://localhost:9100"
        val configured = ArazzoSettings(baseUrls = mapOf("pets" to "http://localhost:9200"))

        assertEquals(9200, executorWith(TestRunContext(internalServerUrl = fallback), configured).port)
        assertEquals(9302, executorWith(TestRunContext(internalServerUrl = fallback, internalServerUrlIndex = 1)).port)
        // An index outside the spec's servers falls through to the test command's fallback url.
        assertEquals(9100, executorWith(TestRunContext(internalServerUrl = fallback, internalServerUrlIndex = 5)).port)
    }
}
