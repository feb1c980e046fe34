/*
 * Covers the linter's config loading, single rules and output text. Config cases run through the
 * command line or LintConfigLoader and check three things: exit code 2 with every error listed,
 * how a profile is picked, and the severity that rule sets, overrides and exclusions give one
 * rule. Rule cases parse a spec, apply one rule at error severity and compare messages or JSON
 * pointers. Output cases check the summary sentence and the JSON rule catalog. The nested inner
 * classes reach the outer temporary directory and helpers through their outer instance.
 */
package io.ralraro.linter

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.ProblemCollector
import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.entries.OpenApiExtractor
import io.ralraro.linter.internal.entries.OpenApiResolver
import io.ralraro.linter.internal.f.catalog.RuleCatalog
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation
import io.ralraro.linter.internal.parsing.OpenApiParser
import io.ralraro.linter.internal.report.LintReportWriter
import io.ralraro.linter.internal.rules.registry.RuleRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.Duration

/**
 * What `lint` and `lint get-rules` rest on: the config (profiles, rule sets, overrides), the rules
 * (run here as the lint run calls each one after its licence check) and the output.
 */
class LintRulesTest {
    @TempDir
    lateinit var dir: File

    private val requiredRule = "no-required-schema-properties-undefined"

    /**
     * Each call overwrites ralraro-linter.yaml in dir with the given text.
     */
    private fun config(text: String): File = File(dir, "ralraro-linter.yaml").apply { writeText(text) }

    @Nested
    inner class Config {
        @Test
        fun `lint stops with exit code 2 and lists every config error`() {
            // Holds three errors at once: a built-in rule declared under root rules, a rule set
            // nope that does not exist, and profiles a and b extending each other.
            val config = config(
                """
                rules:
                  $requiredRule: error
                profiles:
                  a:
                    extends: [b]
                    rules:
                      extends: [nope]
                  b:
                    extends: [a]
                """.trimIndent()
            )
            val spec = linterFile(dir, "orders.yaml")

            val run = ralraro("lint", "--config", config.path, spec.path)

            // Exit code 2 marks a config error rather than lint findings, and all three messages
            // must appear, not just the first.
            assertEquals(2, run.exitCode, run.err)
            listOf(
                "Built-in rule '$requiredRule' must not be declared in root rules inventory.",
                "Unknown ruleset 'nope' referenced from profile 'a'.rules.",
                "Circular profile extends detected: a -> b -> a",
            ).forEach { assertTrue(run.err.contains(it), run.err) }
        }

        @Test
        fun `a profile is picked by name, alone, or as default`() {
            // The file lists b before a, while the messages below list a, b.
            val twoProfiles = File(dir, "two.yaml").apply { writeText("profiles:\n  b: {}\n  a: {}\n") }.path
            // With more than one profile and none named, loading throws and names the choices.
            assertEquals(
                "Multiple profiles are available. Pass --profile with one of: a, b",
                assertThrows<IllegalArgumentException> { LintConfigLoader.loadConfigFromPath(twoProfiles, baseDir = dir.toPath()) }.message
            )
            assertEquals(
                "Unknown profile 'c'. Available profiles: a, b",
                assertThrows<IllegalArgumentException> { LintConfigLoader.loadConfigFromPath(twoProfiles, "c", dir.toPath()) }.message
            )
            // The resource config has a profile called default, which is picked when no profile is
            // named.
            val withDefault = linterFile(dir, "ralraro-linter.yaml").path
            assertEquals("default", LintConfigLoader.loadConfigFromPath(withDefault, baseDir = dir.toPath()).metadata.profileName)
        }

        @Test
        fun `rule sets, overrides of an extended profile and exclusions set a rule's severity`() {
            // default takes recommended, where the rule is a warning. strict overrides it to
            // error, quiet excludes it, and relaxed takes lenient, which turns it off.
            val config = config(
                """
                profiles:
                  default:
                    rules:
                      extends: [recommended]
                  strict:
                    extends: [default]
                    rules:
                      override:
                        $requiredRule: error
                  quiet:
                    extends: [default]
                    rules:
                      exclude: [$requiredRule]
                  relaxed:
                    rules:
                      extends: [lenient]
                """.trimIndent()
            ).path
            fun severity(profile: String) = LintConfigLoader.loadConfigFromPath(config, profile, dir.toPath())
                .getRuleSettings(requiredRule, OpenApiSpecVersion.OAS3_0).severity

            assertEquals(LintSeverity.warn, severity("default"))
            assertEquals(LintSeverity.error, severity("strict"))
            assertEquals(LintSeverity.off, severity("quiet"))
            assertEquals(LintSeverity.off, severity("relaxed"))

            // An excluded rule still runs, and its problems are kept as ignored; a rule the rule set
            // switches off does not run.
            val quiet = LintConfigLoader.loadConfigFromPath(config, "quiet", dir.toPath())
            assertTrue(quiet.isRuleActive(requiredRule, OpenApiSpecVersion.OAS3_0))
            val relaxed = LintConfigLoader.loadConfigFromPath(config, "relaxed", dir.toPath())
            assertTrue(!relaxed.isRuleActive(requiredRule, OpenApiSpecVersion.OAS3_0))
            val collector = ProblemCollector()
            // A problem added at severity off is kept and flagged as ignored.
            collector.addProblem(requiredRule, LintSeverity.off, "m", SourceLocation(dir.path, "#/"))
            assertTrue(collector.getProblems().single().ignored)
        }
    }

    @Nested
    inner class Rules {
        /**
         * Repeats the single-rule steps of the lint run, without its licence check.
         */
        private fun lint(ruleId: String, spec: File): List<LintProblem> {
            val document = OpenApiParser.parseFile(spec.path)
            val context = LintContext(OpenApiResolver(document), OpenApiExtractor(document))
            RuleRegistry.findRule(ruleId)!!.apply(context, RuleConfig.SeverityOnly(LintSeverity.error))
            return context.problemCollector.getProblems()
        }

        @Test
        fun `a required property that a referenced schema does not declare is reported once`() {
            val problems = lint(requiredRule, linterFile(dir, "orders.yaml"))

            assertEquals(listOf("Required property 'total' is not defined."), problems.map { it.message })
            // The pointer targets index 1 of required, which is total, the second entry.
            assertEquals("#/components/schemas/Order/required/1", problems.single().location.single().pointer)
        }

        @Test
        fun `a required property counts as declared in an allOf member or in every oneOf member`() {
            val spec = File(dir, "composed.yaml").apply {
                writeText(
                    """
                    openapi: 3.0.3
                    info: {title: Composed, version: 1.0.0}
                    paths: {}
                    components:
                      schemas:
                        WithAllOf:
                          required: [id]
                          allOf:
                            - properties: {id: {type: string}}
                        WithOneOf:
                          required: [kind]
                          oneOf:
                            - properties: {kind: {type: string}}
                            - properties: {kind: {type: integer}}
                        WithAnyOf:
                          required: [code]
                          anyOf:
                            - properties: {code: {type: string}}
                            - properties: {other: {type: string}}
                    """.trimIndent()
                )
            }

            val problems = lint(requiredRule, spec)

            // allOf declares id and both oneOf members declare kind. Only WithAnyOf is reported,
            // because its second anyOf member lacks code.
            assertEquals(listOf("#/components/schemas/WithAnyOf/required/0"), problems.map { it.location.single().pointer })
        }

        @Test
        fun `references to schemas, parameters and path items are not reported as misplaced or malformed`() {
            val spec = File(dir, "refs.yaml").apply {
                // ${'$'} puts a literal $ into the raw string. Both rules must accept a $ref to a
                // component parameter, a schema inside array items and a schema referring to
                // itself.
                writeText(
                    """
                    openapi: 3.0.3
                    info: {title: Refs, version: 1.0.0}
                    paths:
                      /orders:
                        get:
                          parameters:
                            - ${'$'}ref: '#/components/parameters/Limit'
                          responses:
                            '200':
                              description: The orders
                              content:
                                application/json:
                                  schema: {type: array, items: {${'$'}ref: '#/components/schemas/Order'}}
                    components:
                      parameters:
                        Limit: {name: limit, in: query, schema: {type: integer}}
                      schemas:
                        Order:
                          type: object
                          properties:
                            next: {${'$'}ref: '#/components/schemas/Order'}
                    """.trimIndent()
                )
            }

            assertEquals(emptyList<String>(), lint("spec-strict-refs", spec).map { it.location.single().pointer })
            assertEquals(emptyList<String>(), lint("struct", spec).map { it.message })
        }

        @Test
        fun `a location inside a component that references itself is kept, not followed forever`() {
            val spec = File(dir, "loop.yaml").apply {
                writeText(
                    """
                    openapi: 3.0.3
                    info: {title: Loop, version: 1.0.0}
                    paths: {}
                    components:
                      schemas:
                        Loop: {${'$'}ref: '#/components/schemas/Loop'}
                    """.trimIndent()
                )
            }
            val document = OpenApiParser.parseFile(spec.path)
            // Loop refers only to itself, so following its reference would never end.
            val location = SourceLocation(document.source, "#/components/schemas/Loop")

            // The preemptive timeout aborts an endless loop after 20 seconds; the location must
            // come back unchanged.
            assertEquals(location, assertTimeoutPreemptively(Duration.ofSeconds(20)) { OpenApiExtractor(document).canonicalLocation(location) })
        }

        @Test
        fun `an example that is not a multiple of multipleOf is reported with a type list or allOf`() {
            val spec = File(dir, "multiple.yaml").apply {
                writeText(
                    """
                    openapi: 3.1.0
                    info: {title: Multiple, version: 1.0.0}
                    paths: {}
                    components:
                      schemas:
                        Page: {type: [integer, 'null'], multipleOf: 10, examples: [20, 15]}
                        Size: {type: integer, multipleOf: 10, allOf: [{minimum: 0}], examples: [30, 25]}
                    """.trimIndent()
                )
            }

            // 15 and 25 are not multiples of 10, while 20 and 30 are, so index 1 of each examples
            // list is reported.
            val problems = lint("no-invalid-schema-examples", spec)

            assertEquals(
                listOf("#/components/schemas/Page/examples/1", "#/components/schemas/Size/examples/1"),
                problems.mapNotNull { it.location.single().pointer }.sorted(),
                problems.map { it.message }.toString()
            )
        }

        @Test
        fun `a property beside allOf and an allOf or anyOf beside oneOf are checked as part of the schema`() {
            val spec = File(dir, "all-of.yaml").apply {
                writeText(
                    """
                    openapi: 3.0.3
                    info: {title: AllOf, version: 1.0.0}
                    paths: {}
                    components:
                      schemas:
                        Pet:
                          type: object
                          properties: {age: {type: integer, minimum: 0}}
                          allOf: [{required: [age]}]
                          example: {age: -1}
                        Count:
                          type: integer
                          allOf: [{minimum: 0}]
                          oneOf: [{multipleOf: 2}, {multipleOf: 3}]
                          example: -4
                        Item:
                          allOf: [{properties: {id: {type: integer}}}]
                          oneOf: [{properties: {a: {type: integer}}, required: [a]}, {properties: {b: {type: integer}}, required: [b]}]
                          example: {id: 1, a: 2}
                        Code:
                          oneOf: [{type: integer}, {type: string}]
                          anyOf: [{type: integer, minimum: 0}, {type: string, maxLength: 3}]
                          example: -2
                    """.trimIndent()
                )
            }

            // Pet's age of -1 breaks minimum 0. Count's -4 breaks allOf's minimum 0, though it
            // matches exactly one oneOf member, since -4 is a multiple of 2 but not of 3. Item
            // matches only the first oneOf member and passes. Code's -2 matches no anyOf member.
            val problems = lint("no-invalid-schema-examples", spec)

            // distinct is needed because one example may yield several problems at the same
            // pointer.
            assertEquals(
                listOf("#/components/schemas/Code/example", "#/components/schemas/Count/example", "#/components/schemas/Pet/example/age"),
                problems.mapNotNull { it.location.single().pointer }.distinct().sorted(),
                problems.map { it.message }.toString()
            )
        }

        @Test
        fun `a parameter after one with a type list keeps its own place in the parameter list`() {
            val spec = File(dir, "after-type-list.yaml").apply {
                writeText(
                    """
                    openapi: 3.1.0
                    info: {title: Parameters, version: 1.0.0}
                    paths:
                      /orders:
                        get:
                          parameters:
                            - {name: page, in: query, schema: {type: [integer, 'null']}, example: 1}
                            - {name: size, in: query, schema: {type: integer, maximum: 50}, example: 100}
                          responses:
                            '200': {description: The orders}
                    """.trimIndent()
                )
            }

            // The type list on page must not shift indexes: size sits at index 1 and its example
            // 100 exceeds maximum 50, while page's example 1 fits.
            val problems = lint("no-invalid-parameter-examples", spec)

            assertEquals(listOf("#/paths/~1orders/get/parameters/1/example"), problems.mapNotNull { it.location.single().pointer }, problems.map { it.message }.toString())
        }
    }

    @Nested
    inner class Output {
        @Test
        fun `the run summary counts errors, warnings and ignored problems with plurals`() {
            val writer = LintReportWriter(OutputFormat.sarif, "test", dir.toPath())

            // Any error makes the summary say failed. A count of 1 is singular and 0 is plural,
            // and ignored problems are mentioned only when there are some, joined with a serial
            // comma.
            assertEquals("Validation failed with 2 errors and 1 warning.", writer.validationSummary(2, 1, 0))
            assertEquals("Validation passed with 0 errors, 1 warning, and 3 ignored problems.", writer.validationSummary(0, 1, 3))
            assertEquals("Validation passed with 0 errors and 0 warnings.", writer.validationSummary(0, 0, 0))
        }

        @Test
        fun `the rule catalog of get-rules is valid JSON with the profile's severities`() {
            val config = linterFile(dir, "ralraro-linter.yaml").path
            val context = LintConfigLoader.loadConfigFromPath(config, "strict", dir.toPath())

            val rows = ObjectMapper().readTree(RuleCatalog.toJson(context)).path("rules")

            // single requires exactly one row for the rule under OAS 3.0; the strict profile gives
            // that row severity error.
            val row = rows.single { it.path("ruleId").asText() == requiredRule && it.path("openApiVersion").asText() == "oas3_0" }
            assertEquals("error", row.path("severity").asText())
            assertTrue(row.path("requiredForMaturity").isTextual, row.toString())
            // More than 50 rows guards against a catalog that lists only a few rules.
            assertTrue(rows.size() > 50, "${rows.size()} rows")
        }
    }
}
