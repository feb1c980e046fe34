/*
 * Checks every collected response whose status code fits a three-character 4xx pattern for an
 * application/problem+json body whose schema is an object with "type" and "title" properties. For
 * each response the checks run in order: a missing media type or a missing schema yields one
 * report and ends work on that response. The last three checks are independent, so one response
 * can get up to three reports. Pointers for the deeper reports are built by appending path
 * segments to the response's own pointer.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class Operation4xxProblemDetailsRule : LintRule {
    override val ruleId: String = "operation-4xx-problem-details-rfc7807"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(
        lintContext: LintContext,
        ruleConfig: RuleConfig,
    ) {
        val responses = SchemaCollector.collectResponses(lintContext.semanticModel)
        // matches requires the whole code to fit the pattern, so "404", "4XX" and "4xX" pass,
        // while "4XXX" and "default" do not.
        responses.filter { it.statusCode.matches("4[Xx0-9]{2}".toRegex()) }.forEach {
            // A response with no content map at all also gives null here and takes the first
            // report.
            val mediaType = it.response.content?.get(PROBLEM_DETAILS_CONTENT_TYPE)
            if (mediaType == null) {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Response `4xx` must have content-type `$PROBLEM_DETAILS_CONTENT_TYPE`.",
                    location = it.location,
                )
                // The later checks all need the media type, so the rest of this response is
                // skipped.
                return@forEach
            }
            val schema = mediaType.schema
            if (schema == null) {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Problem response must define a schema.",
                    location =
                        it.location.copy(
                            pointer = "${it.location.pointer}/content/${PROBLEM_DETAILS_CONTENT_TYPE_POINTER}/schema",
                        ),
                )
                return@forEach
            }

            // A schema with no type set is reported too, since null differs from "object".
            if (schema.type != "object") {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Problem response schema should be an object.",
                    location =
                        it.location.copy(
                            pointer = "${it.location.pointer}/content/${PROBLEM_DETAILS_CONTENT_TYPE_POINTER}/schema/type",
                        ),
                )
            }

            // Absent properties are treated as an empty map, so a schema without properties gets
            // both this report and the title report below.
            if ((schema.properties ?: emptyMap())["type"] == null) {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Problem response object must contain a `type` property.",
                    location =
                        it.location.copy(
                            pointer = "${it.location.pointer}/content/${PROBLEM_DETAILS_CONTENT_TYPE_POINTER}/schema/properties",
                        ),
                )
            }

            if ((schema.properties ?: emptyMap())["title"] == null) {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Problem response object must contain a `title` property.",
                    location =
                        it.location.copy(
                            pointer = "${it.location.pointer}/content/${PROBLEM_DETAILS_CONTENT_TYPE_POINTER}/schema/properties",
                        ),
                )
            }
        }
    }

    private companion object {
        const val PROBLEM_DETAILS_CONTENT_TYPE = "application/problem+json"
        /**
         * This is the media type key escaped for JSON Pointer, where "~1" stands for "/"; a
         * response at pointer P yields P/content/application~1problem+json/schema.
         */
        const val PROBLEM_DETAILS_CONTENT_TYPE_POINTER = "application~1problem+json"
    }
}
