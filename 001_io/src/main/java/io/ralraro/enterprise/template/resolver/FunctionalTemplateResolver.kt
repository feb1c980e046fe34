/*
 * Adapts a plain function to TemplateResolver; resolve returns whatever it yields, null included.
 */
package io.ralraro.enterprise.template.resolver

class FunctionalTemplateResolver(
    override val id: String = "functional",
    private val resolver: (String) -> String?,
): TemplateResolver {
    override fun resolve(expression: String): String? = resolver(expression)
}
