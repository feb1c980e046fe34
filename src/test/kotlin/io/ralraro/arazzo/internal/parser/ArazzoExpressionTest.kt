package io.ralraro.arazzo.internal.parser

import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.Extensions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ArazzoExpressionTest {
    @Test
    fun `body references are written as JSON pointers and keep their braces`() {
        assertEquals("\$response.body#/items/name", ArazzoExpression("\$response.body.items.name").toJson())
        assertEquals("{\$response.body#/id}", ArazzoExpression("{\$response.body.id}").toJson())
        assertEquals("\$response.body", ArazzoExpression("\$response.body").toJson())
    }

    @Test
    fun `keywords, header references and other roots stay as written`() {
        assertEquals("\$statusCode", ArazzoExpression("\$statusCode").toJson())
        assertEquals("\$request.header.X-Id", ArazzoExpression("\$request.header.X-Id").toJson())
        assertEquals("\$steps.login.outputs.token", ArazzoExpression("\$steps.login.outputs.token").toJson())
        // toString keeps the raw text
        assertEquals("\$response.body.id", ArazzoExpression("\$response.body.id").toString())
    }

    @Test
    fun `a spec field outside the model must be an x- extension`() {
        val extensions = Extensions()
        extensions.setExtension("x-owner", null)
        assertEquals(setOf("x-owner"), extensions.getExtensions().keys)
        val error = assertThrows(IllegalArgumentException::class.java) { extensions.setExtension("owner", null) }
        assertEquals("Unsupported field 'owner'. Extension fields must start with 'x-'", error.message)
    }
}
