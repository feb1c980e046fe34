/*
 * Checks single lint rules one at a time. Each case writes spec.yaml into the temporary directory,
 * parses it, applies one rule found by id at error severity to a fresh LintContext, and compares
 * the JSON pointers of the collected problems. Each case expects an exact pointer list, so both
 * the order and the number of findings matter.
 */
package io.ralraro.linter

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.entries.OpenApiExtractor
import io.ralraro.linter.internal.entries.OpenApiResolver
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.parsing.OpenApiParser
import io.ralraro.linter.internal.rules.registry.RuleRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Single lint rules, run as the lint run calls each one after its licence check.
 */
class LintRuleFindingsTest {
    @TempDir
    lateinit var dir: File

    private fun lint(ruleId: String, text: String): List<LintProblem> {
        val spec = File(dir, "spec.yaml").apply { writeText(text) }
        val document = OpenApiParser.parseFile(spec.path)
        val context = LintContext(OpenApiResolver(document), OpenApiExtractor(document))
        // The !! makes an unknown rule id throw instead of quietly yielding no problems.
        RuleRegistry.findRule(ruleId)!!.apply(context, RuleConfig.SeverityOnly(LintSeverity.error))
        return context.problemCollector.getProblems()
    }

    @Test
    fun `schemas whose names differ only after a dot are distinct components`() {
        val problems = lint(
            "component-name-unique",
            """
            openapi: 3.0.3
            info: {title: Versions, version: 1.0.0}
            paths: {}
            components:
              schemas:
                Pet.v1: {type: object}
                Pet.v2: {type: object}
                pet: {type: object}
                Pet: {type: object}
            """.trimIndent()
        )

        // Pet.v1 and Pet.v2 are not reported, so the text after the dot counts. pet and Pet, which
        // differ only in case, are both reported.
        assertEquals(
            listOf("#/components/schemas/pet", "#/components/schemas/Pet"),
            problems.map { it.location.single().pointer }
        )
    }

    @Test
    fun `a schema property named like an HTTP method is checked as a schema, not as an operation`() {
        val spec =
            """
            openapi: 3.0.3
            info: {title: Methods, version: 1.0.0}
            paths: {}
            components:
              schemas:
                Route:
                  type: object
                  properties:
                    get: {type: object, items: {type: string}}
            """.trimIndent()

        // The property named get raises no operation problem, while the type-mismatch rule reports
        // items declared on an object schema.
        assertEquals(emptyList<String>(), lint("operation-operationId", spec).map { it.location.single().pointer })
        assertEquals(listOf("#/components/schemas/Route/properties/get/items"), lint("no-schema-type-mismatch", spec).map { it.location.single().pointer })
    }

    @Test
    fun `a credential path parameter declared on the operation is reported`() {
        val problems = lint(
            "no-credentials-in-path-parameters",
            """
            openapi: 3.0.3
            info: {title: Keys, version: 1.0.0}
            paths:
              /keys/{apiKey}:
                get:
                  parameters:
                    - {name: apiKey, in: path, required: true, schema: {type: string}}
                  responses:
                    '200': {description: The key}
            """.trimIndent()
        )

        // JSON Pointer escapes each slash in /keys/{apiKey} as ~1; the pointer ends at the first
        // parameter's name.
        assertEquals(listOf("#/paths/~1keys~1{apiKey}/get/parameters/0/name"), problems.map { it.location.single().pointer })
    }
}
