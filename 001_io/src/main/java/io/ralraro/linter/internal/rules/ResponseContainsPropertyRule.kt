/*
 * Reports object response schemas that lack the top-level properties required by the "names"
 * option, which is keyed by status code or class wildcard. Each media type is matched back to its
 * owning response by cutting the media type's pointer at "/content/" and looking that prefix up
 * among the response pointers. Only media types whose response is found, whose status is not 204
 * and whose schema is typed "object" are checked. Each missing property gives one problem at the
 * schema's properties.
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

internal class ResponseContainsPropertyRule : LintRule {
    override val ruleId = "response-contains-property"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // Status code (or wildcard such as "2XX") -> required top-level property names
        val names = (config.options["names"] as? Map<*, *>)
            ?.mapKeys { it.key.toString() }
            ?.mapValues { (it.value as? List<*>)?.map { item -> item.toString() } ?: emptyList() }
            ?: emptyMap()
        val responseByPointer = SchemaCollector.collectResponses(lintContext.semanticModel).associateBy { it.location.pointer }
        for (mediaType in SchemaCollector.collectMediaTypes(lintContext.semanticModel)) {
            // For ".../responses/200/content/application~1json" the lookup key is
            // ".../responses/200"; a pointer without "/content/" is used whole.
            val parentPointer = mediaType.location.pointer?.substringBefore("/content/")
            val response = responseByPointer[parentPointer] ?: continue

            // A 204 response is skipped even when a wildcard such as "2XX" lists properties.
            if (response.statusCode == "204") continue

            val requiredProperties = names[response.statusCode] ?: names[ResponseCodeWildcard.toStatusWildcard(response.statusCode)] ?: emptyList()
            val schema = mediaType.mediaType.schema ?: continue

            // A schema with no explicit type of "object" is not inspected at all.
            if (schema.type != "object") continue

            for (propertyName in requiredProperties) {
                if ((schema.properties ?: emptyMap()).containsKey(propertyName)) continue

                reportProblem(
                    lintContext, ruleId, config, "Response object must contain a top-level \"$propertyName\" property.",
                    mediaType.location.copy(pointer = mediaType.location.pointer + "/schema/properties")
                )
            }
        }
    }
}
