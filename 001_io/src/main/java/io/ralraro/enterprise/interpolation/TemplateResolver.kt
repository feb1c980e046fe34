/*
 * Maps a parsed template expression to the origin of its value by asking an ordered list of value
 * sources for each of the expression's lookup names.
 */
package io.ralraro.enterprise.interpolation

import io.ralraro.enterprise.json.template.interpolation.source.ValueSource
import io.ralraro.enterprise.template.model.TemplateNode
import io.ralraro.enterprise.template.trace.InterpolationSource

class TemplateResolver(private val parts: List<ValueSource>) {
    // The first lookup that any source can resolve wins; otherwise the expression's default value is used.
    fun resolve(expression: TemplateNode.TemplateExpression): InterpolationSource {
        val lookupParts = expression.lookups
        // For each lookup, sources are asked in list order; the return inside the lambda leaves
        // resolve at the first non-null value, so firstNotNullOfOrNull's own result is never used.
        lookupParts.forEach { lookup ->
            parts.firstNotNullOfOrNull { part ->
                part.resolve(lookup.name)?.let { resolved ->
                    return InterpolationSource.Source(
                        sourceId = part.id,
                        lookupName = lookup.name,
                        raw = resolved,
                        valueOffset = lookup.range
                    )
                }
            }
        }

        // Reached only when no source resolves any lookup, or when there are no lookups.
        return InterpolationSource.Default(expression.defaultValue.range, expression.defaultValue.raw)
    }
}
