/*
 * Contract mapping a template expression to a nullable string, labelled by id.
 */
package io.ralraro.enterprise.template.resolver

interface TemplateResolver {
    val id: String
    fun resolve(expression: String): String?
}
