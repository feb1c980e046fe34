package io.ralraro.openapi.examples2

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.HttpStubHandlerContext
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

/** Job H2 (stateful part): the mock's stateful handler, seeded from an example, keeps what is posted and patched. */
class StatefulMockTest {
    private val spec = File(javaClass.getResource("/openapi/stateful/orders.yaml")!!.toURI())

    @Test
    fun `stateful mock serves seeded, created and patched orders and 404 for unknown ones`() {
        val feature = parseContractFileToFeature(spec.path)
        val example = ExampleFromFile.fromFile(File(spec.parentFile, "orders_examples/get_order_1.json")).value.scenarioStub
        val handler = StatefulHandlerFactory().stateful(
            HttpStubHandlerContext(listOf(feature), contractInfoToHttpExpectations(listOf(feature to listOf(example))), RalraroConfigSource.none)
        )

        fun send(method: String, path: String, body: String? = null): HttpResponse {
            val request = HttpRequest(
                method = method,
                path = path,
                headers = if (body != null) mapOf("Content-Type" to "application/json") else emptyMap(),
            ).let { if (body != null) it.copy(body = parsedJSON(body)) else it }
            return handler.serveStubResponse("", path, "", listOf(feature), request).response.response
        }
        fun JSONObjectValue.field(name: String) = jsonObject.getValue(name).toStringLiteral()

        assertEquals("book", (send("GET", "/orders/1").body as JSONObjectValue).field("item"))

        val created = send("POST", "/orders", """{"item": "pen", "quantity": 2}""")
        assertEquals(201, created.status)
        val id = (created.body as JSONObjectValue).field("id")

        val patched = send("PATCH", "/orders/$id", """{"quantity": 9}""")
        assertEquals(200, patched.status)
        assertEquals("pen", (patched.body as JSONObjectValue).field("item"))
        assertEquals("9", (send("GET", "/orders/$id").body as JSONObjectValue).field("quantity"))

        val all = send("GET", "/orders").body as JSONArrayValue
        assertEquals(listOf("1", id), all.list.map { (it as JSONObjectValue).field("id") })

        assertEquals(404, send("GET", "/orders/999999").status)
        assertEquals(404, send("PATCH", "/orders/999999", """{"quantity": 1}""").status)
    }
}
