/*
 * Reports components that share a type and a case-insensitive name. It scans every node in the
 * syntax model and records entries directly under `#/components/<type>/<name>`, plus the root
 * nodes of referenced external documents. Entries are grouped in an ordered map keyed by component
 * type and normalized name, and a second map links each reference string back to its location.
 * Each section can be turned off through options. After the scan, every member of a group with
 * more than one reference gets its own problem listing the other references.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ComponentNameUniqueRule : LintRule {
    override val ruleId: String = "component-name-unique"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Insertion order means problems come out in the order components were first seen. Each
        // set holds distinct reference strings, so the same node seen twice counts once.
        val componentsBySpecAndType = linkedMapOf<Pair<String, String>, MutableSet<String>>()
        val locations = linkedMapOf<String, SourceLocation>()
        // A section stays enabled unless its option is exactly the text `off`. A missing option,
        // or any other value, keeps it on.
        val enabledSections = mutableSetOf<String>().also { sections ->
            val detailed = config as? RuleConfig.Detailed
            val schemaMode = detailed?.options?.get("schemas")?.toString() ?: "on"
            val parameterMode = detailed?.options?.get("parameters")?.toString() ?: "on"
            val responseMode = detailed?.options?.get("responses")?.toString() ?: "on"
            val requestBodyMode = detailed?.options?.get("requestBodies")?.toString() ?: "on"
            if (schemaMode != "off") sections.add("schemas")
            if (parameterMode != "off") sections.add("parameters")
            if (responseMode != "off") sections.add("responses")
            if (requestBodyMode != "off") sections.add("requestBodies")
        }

        context.syntaxModel
            .getAllNodes()
            .forEach { indexed ->
                val parts = indexed.location.pointer.orEmpty().removePrefix("#/").split('/')
                if (parts.size == 3 && parts[0] == "components") {
                    val componentType = parts[1]
                    if (componentType in enabledSections) {
                        addComponent(
                            componentType = componentType,
                            name = parts[2],
                            location = indexed.location,
                            componentsBySpecAndType = componentsBySpecAndType,
                            locations = locations,
                        )
                    }
                    // Component entries stop here even when their section is disabled, so they are
                    // never also handled as external roots.
                    return@forEach
                }

                // Root nodes of referenced external documents are components named after their file
                if (indexed.refSite == null || indexed.location.pointer != indexed.origin.pointer) return@forEach
                // Only these four node kinds map to a section; a referenced root of any other kind
                // is ignored.
                val componentType =
                    when (indexed.kind) {
                        OpenApiNodeKind.SCHEMA -> "schemas"
                        OpenApiNodeKind.PARAMETER -> "parameters"
                        OpenApiNodeKind.RESPONSE -> "responses"
                        OpenApiNodeKind.REQUEST_BODY -> "requestBodies"
                        else -> null
                    } ?: return@forEach
                if (componentType !in enabledSections) return@forEach

                addComponent(
                    componentType = componentType,
                    name = componentName(indexed.location),
                    location = indexed.location,
                    componentsBySpecAndType = componentsBySpecAndType,
                    locations = locations,
                )
            }

        for ((key, references) in componentsBySpecAndType) {
            val (componentType, componentName) = key
            // A single reference means the name is unique. Otherwise each duplicate is reported at
            // its own location and names the others, so two clashing definitions yield two
            // problems.
            if (references.size > 1) {
                references.forEach { reference ->
                    val location = locations[reference] ?: return@forEach
                    val message =
                        "Component '$componentType/$componentName' is not unique. It is also defined at:\n" +
                            references
                                .filter { it != reference }
                                .joinToString("\n") { "- $it" }
                    context.problemCollector.addProblem(ruleId, config.severityOf(), message, location)
                }
            }
        }
    }

    private fun addComponent(
        componentType: String,
        name: String,
        location: SourceLocation,
        componentsBySpecAndType:
            MutableMap<Pair<String, String>, MutableSet<String>>,
        locations: MutableMap<String, SourceLocation>,
    ) {
        val normalizedName = normalizeName(name)
        val key = componentType to normalizedName
        // The reference is the source's absolute ref plus the pointer, e.g.
        // `.../api.yaml#/components/schemas/Pet`. An empty pointer, `#` or `#/` leaves just the
        // absolute ref.
        val reference =
            if (!location.pointer.isNullOrEmpty() && location.pointer != "#" && location.pointer != "#/") {
                location.source.absoluteRef + location.pointer
            } else {
                location.source.absoluteRef
            }
        componentsBySpecAndType.getOrPut(key) { mutableSetOf() }.add(reference)
        // Adding the same reference again replaces its stored location.
        locations[reference] = location
    }

    private fun componentName(location: SourceLocation): String {
        val base =
            if (!location.pointer.isNullOrEmpty() && location.pointer != "#" && location.pointer != "#/") {
                location.source.absoluteRef + location.pointer
            } else {
                location.source.absoluteRef
            }
        // For an external root at `.../models/pet.yaml` with pointer `#`, the base is the absolute
        // ref alone. Its last path segment is `pet.yaml`, and dropping the text after the last dot
        // gives `pet`.
        return base
            .substringAfterLast('/')
            .removeSuffix("/")
            .removeSuffix("#")
            .removeSuffix("#/")
            .substringBeforeLast('.')
    }

    /**
     * Names are compared case-insensitively, and an external file's name arrives without its
     * extension, so "Pet", "pet" and an external "pet.yaml" collide while "Pet.v1" and "Pet.v2" do not.
     */
    private fun normalizeName(name: String): String =
        name
            .removeSuffix("/")
            .removeSuffix("#")
            .removeSuffix("#/")
            .lowercase()
}
