/*
 * Turns user-configured lint rules into checks that run against an OpenAPI document. validate
 * parses each rule's "on" selector, "must" assertions and optional "when" clauses into a
 * ParsedConfigurableRule and rejects unknown node types or assertion names. It then orders the
 * rules and wraps each one in a ConfigurableRule that shares one node index. applyRule takes the
 * candidate nodes and keeps those that pass the selector filters and the when-chain. It expands
 * each assertion into concrete inputs for AssertionChecker and turns the failures into
 * LintProblems, one per pointer, with templated messages and duplicates removed.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.engine.LintRule
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.model.LintProblem
import java.nio.file.Path

internal object RuleEvaluator {
    /**
     * Any assertion name outside this set makes rule parsing fail in checkAssertionName, for
     * "must" blocks both at the top level and inside when clauses.
     */
    private val supportedAssertions = setOf(
        "pattern",
        "notPattern",
        "enum",
        "defined",
        "required",
        "disallowed",
        "nonEmpty",
        "minLength",
        "maxLength",
        "casing",
        "sortOrder",
        "mutuallyExclusive",
        "mutuallyRequired",
        "requireAny",
        "ref",
        "const",
        "contains",
    )

    /**
     * On MAP or PATHS nodes with no property target, these assertions run once per child key
     * instead of once on the whole key list.
     */
    private val scalarAssertions = setOf("pattern", "notPattern", "enum", "disallowed", "casing", "const", "ref")

    fun validate(document: OpenApiDocument, rules: List<ConfigurableRuleDefinition>): List<LintRule> {
        // Returning early skips the schema lookup and the node walk when there is nothing to
        // evaluate.
        if (rules.isEmpty()) {
            return emptyList()
        }

        // The node index is built once here and shared by every rule that is returned.
        val nodeTypes = OpenApiSchemaRegistry.typesFor(document.version)
        val nodeIndex = RuleNodeWalker.buildNodes(document, nodeTypes)

        // Rules with more when clauses come first, and ties keep declaration order. Example: A(0
        // clauses, order 0), B(2, order 1), C(2, order 2) sorts to B, C, A.
        return rules.mapIndexed { declarationOrder, rule ->
            buildRule(rule, declarationOrder, nodeTypes)
        }.sortedWith(
            compareByDescending<ParsedConfigurableRule> { it.whenClauses.size }
                .thenBy { it.declarationOrder },
        ).map { rule ->
            ConfigurableRule(rule, nodeIndex, nodeTypes)
        }
    }

    private fun buildRule(
        definition: ConfigurableRuleDefinition,
        declarationOrder: Int,
        nodeTypes: Map<String, NodeSpec>,
    ): ParsedConfigurableRule {
        val config = definition.ruleConfig.options

        // A missing or non-map "on" aborts with an error naming the rule.
        val target = parseNode(definition.ruleId, "on", config["on"], nodeTypes)
        val requirements = parseAssertions(definition.ruleId, config["must"])
        // Only a list counts as when clauses. A missing or differently shaped value yields none,
        // so the rule applies to every selected node, while a non-map element inside the list is
        // an error.
        val whenClauses = when (val whenNode = config["when"]) {
            null -> emptyList()
            is List<*> -> whenNode.mapIndexed { index, rawClause ->
                val clause = rawClause as? Map<*, *>
                    ?: error("${definition.ruleId}: invalid when clause at index $index.")
                ParsedWhenClause(
                    on = parseNode(definition.ruleId, "when[$index].on", clause["on"], nodeTypes),
                    must = parseAssertions(definition.ruleId, clause["must"]),
                )
            }
            else -> emptyList()
        }

        return ParsedConfigurableRule(
            ruleId = definition.ruleId,
            severity = definition.ruleConfig.severity,
            message = definition.ruleConfig.message,
            reference = config["reference"] as? String,
            fix = AssertionChecker.toStringItems(config["fix"]),
            on = target,
            must = requirements,
            whenClauses = whenClauses,
            declarationOrder = declarationOrder,
        )
    }

    private fun parseNode(
        ruleId: String,
        path: String,
        rawNode: Any?,
        nodeTypes: Map<String, NodeSpec>,
    ): ParsedSubject {
        // The type must be present and non-blank. "any" is accepted even though it is not a key of
        // nodeTypes.
        val node = rawNode as? Map<*, *> ?: error("$ruleId: '$path' is required.")
        val type = node["type"]?.toString()?.takeIf { it.isNotBlank() } ?: error("$ruleId: '$path.type' is required.")
        check(type == "any" || nodeTypes.containsKey(type)) { "$ruleId: unknown node type '$type'." }

        return ParsedSubject(
            type = type,
            property = AssertionChecker.toStringList(node["property"]),
            filterInParentKeys = AssertionChecker.toStringItems(node["filterInParentKeys"]),
            filterOutParentKeys = AssertionChecker.toStringItems(node["filterOutParentKeys"]),
            matchParentKeys = node["matchParentKeys"] as? String,
        )
    }

    private fun parseAssertions(ruleId: String, rawAssertions: Any?): Map<String, Any?> {
        // "must" is required to be a map, and a null key is rejected. Assertion values pass
        // through unchecked here and are interpreted later by AssertionChecker.
        val assertions = rawAssertions as? Map<*, *> ?: error("$ruleId: 'must' is required.")
        return buildMap {
            assertions.entries.forEach { entry ->
                val key = entry.key?.toString() ?: error("$ruleId: assertion name must be string.")
                checkAssertionName(ruleId, key)
                put(key, entry.value)
            }
        }
    }

    private fun checkAssertionName(ruleId: String, name: String) {
        if (name in supportedAssertions) {
            return
        }
        // Names containing a slash get a dedicated message, because only built-in assertions are
        // allowed.
        if (name.contains("/")) {
            error("$ruleId: Configurable rules support built-in assertions only. Unsupported assertion '$name'.")
        }
        error("$ruleId: Unsupported assertion '$name'.")
    }

    fun applyRule(
        rule: ParsedConfigurableRule,
        nodeIndex: NodeIndex,
        nodeTypes: Map<String, NodeSpec>,
    ): List<LintProblem> {
        // "any" scans every indexed node. A specific type reads its bucket, and a type with no
        // nodes gives an empty list.
        val candidates = if (rule.on.type == "any") {
            nodeIndex.nodes
        } else {
            nodeIndex.nodesByType[rule.on.type].orEmpty()
        }

        // Checks run in this order: selector filters, when-chain, then assertions. A node with no
        // failing assertion contributes nothing.
        return candidates.mapNotNull { node ->
            if (!matchesSelector(rule.on, node)) {
                return@mapNotNull null
            }

            if (!matchesWhenClauses(node, rule.whenClauses, nodeTypes)) {
                return@mapNotNull null
            }

            val problems = collectAssertionResults(rule.must, node, rule.on, nodeTypes)
            problems.takeIf { it.isNotEmpty() }?.let { buildProblems(rule, node, it) }
        }.flatten().distinctBy(::problemKey)
    }

    private fun buildProblems(
        rule: ParsedConfigurableRule,
        node: IndexedNode,
        problems: List<AssertionProblem>,
    ): List<LintProblem> =
        groupByPointer(problems).map { grouped ->
            val location = grouped.first().location ?: node.location
            val nodeLabel = describeSelector(rule.on)
            // The {{problems}} placeholder is filled by fillTemplate just below, like any
            // placeholder in a custom message.
            val defaultMessage = "${rule.ruleId} failed because the $nodeLabel didn't meet the assertions: {{problems}}"
            val template = rule.message ?: defaultMessage
            val message = fillTemplate(
                template,
                mapOf(
                    "problems" to joinMessages(grouped),
                    "assertionName" to rule.ruleId,
                    "nodeType" to rule.on.type,
                    "key" to (node.key ?: ""),
                    "property" to rule.on.property.joinToString(", "),
                    "pointer" to (location.pointer ?: ""),
                    "file" to location.source.absoluteRef.fileName(),
                ),
            ) + didYouMean(rule.fix)

            LintProblem(
                ruleId = rule.ruleId,
                severity = rule.severity,
                message = message,
                location = listOf(location),
                suggest = rule.fix,
                reference = rule.reference,
            )
        }

    private fun matchesSelector(rule: ParsedSubject, node: IndexedNode): Boolean {
        // Ancestors run from the root downward, so the last one is the direct parent.
        val parentKey = node.ancestors.lastOrNull()?.key

        if (rule.filterInParentKeys.isNotEmpty()) {
            // A node passes when either its own key or its parent's key is listed. A null key
            // matches only if the list somehow holds null.
            val matches = node.key in rule.filterInParentKeys || parentKey in rule.filterInParentKeys
            if (!matches) {
                return false
            }
        }

        if (rule.filterOutParentKeys.isNotEmpty()) {
            // A node is excluded if either its own key or its parent's key is listed.
            val disallowed = node.key in rule.filterOutParentKeys || parentKey in rule.filterOutParentKeys
            if (disallowed) {
                return false
            }
        }

        if (rule.matchParentKeys != null) {
            // The regex is rebuilt on each call and matched partially with containsMatchIn. Null
            // keys never match.
            val matcherRegex = AssertionChecker.toRegex(rule.matchParentKeys)
            val matches = node.key?.let(matcherRegex::containsMatchIn) == true ||
                parentKey?.let(matcherRegex::containsMatchIn) == true
            if (!matches) {
                return false
            }
        }

        return true
    }

    private fun matchesWhenClauses(
        node: IndexedNode,
        whenClauses: List<ParsedWhenClause>,
        nodeTypes: Map<String, NodeSpec>,
    ): Boolean {
        if (whenClauses.isEmpty()) {
            return true
        }

        // The branch runs from the root down to and including the node itself, so the node can
        // satisfy a clause.
        val branch = node.ancestors + node

        // Each clause must be satisfied by a node further down the branch than the node matched by the previous clause
        return whenClauses
            .fold(0) { searchStart, clause ->
                branch.subList(searchStart, branch.size)
                    .indexOfFirst { candidate ->
                        (clause.on.type == "any" || candidate.type == clause.on.type) &&
                            matchesSelector(clause.on, candidate) &&
                            collectAssertionResults(clause.must, candidate, clause.on, nodeTypes).isEmpty()
                    }
                    .takeIf { it != -1 }
                    ?.let { searchStart + it + 1 }
                    ?: return false
            }
            .let { true }
    }

    private fun collectAssertionResults(
        requirements: Map<String, Any?>,
        node: IndexedNode,
        subject: ParsedSubject,
        nodeTypes: Map<String, NodeSpec>,
    ): List<AssertionProblem> =
        requirements.flatMap { (assertionName, assertionConfig) ->
            // Skip disallowed when there's a specific property target.
            if (assertionName == "disallowed" && subject.property.isNotEmpty()) {
                return@flatMap emptyList()
            }

            // One assertion may expand to several inputs, and all of their problems are
            // concatenated.
            expandTargets(node, subject, nodeTypes, assertionName).flatMap { input ->
                AssertionChecker.evaluate(assertionName, input.value, assertionConfig, input.location)
            }
        }

    private fun expandTargets(
        node: IndexedNode,
        subject: ParsedSubject,
        nodeTypes: Map<String, NodeSpec>,
        assertionName: String,
    ): List<AssertionInput> =
        if (subject.property.isEmpty()) {
            // ref always sees the raw node rather than its keys or a plain value.
            if (assertionName == "ref") {
                listOf(AssertionInput(node.node, node.location))
            } else {
                // A type missing from nodeTypes is treated as an OBJECT.
                when (nodeTypes[node.type]?.kind ?: NodeKind.OBJECT) {
                    NodeKind.MAP, NodeKind.PATHS -> {
                        val keys = RuleNodeWalker.childKeys(node)
                        // Example: map keys [a, b] with "casing" give two inputs located at
                        // child("a") and child("b"), while "minLength" gives one input [a, b] at
                        // the map.
                        if (assertionName in scalarAssertions) {
                            keys.map { AssertionInput(it, node.location.child(it)) }
                        } else {
                            listOf(AssertionInput(keys, node.location))
                        }
                    }
                    // List nodes are converted to a plain value and checked as a whole.
                    NodeKind.LIST -> listOf(AssertionInput(AssertionChecker.toPlainValue(node.node), node.location))
                    else -> {
                        // On objects, disallowed is checked per child key so each failure points
                        // at that key.
                        if (assertionName == "disallowed") {
                            RuleNodeWalker.childKeys(node).map { child -> AssertionInput(child, node.location.child(child)) }
                        } else {
                            listOf(AssertionInput(RuleNodeWalker.childKeys(node), node.location))
                        }
                    }
                }
            }
        } else {
            subject.property.map { property ->
                if (property == "\$key") {
                    AssertionInput(node.key, node.location)
                } else {
                    AssertionInput(AssertionChecker.toPlainValue(node.node.get(property)), node.location.child(property))
                }
            }
        }

    private fun groupByPointer(problems: List<AssertionProblem>): List<List<AssertionProblem>> =
        problems.groupBy { it.location?.pointer ?: "#" }.values.toList()

    private fun joinMessages(problems: List<AssertionProblem>): String =
        problems.mapNotNull { it.message }.let { messages ->
            if (messages.size <= 1) {
                messages.firstOrNull().orEmpty()
            } else {
                "\n- ${messages.joinToString("\n- ")}"
            }
        }

    private fun didYouMean(fix: List<String>): String =
        when (fix.size) {
            0 -> ""
            // One suggestion fits on the same line, while several are listed one per line.
            1 -> "\n\nDid you mean: ${fix.single()} ?"
            else -> "\n\nDid you mean:\n  - ${fix.joinToString("\n  - ")}"
        }

    private fun describeSelector(subject: ParsedSubject): String =
        if (subject.property.isEmpty()) {
            // Used only for the default message label, e.g. "Operation summary, description".
            subject.type
        } else {
            "${subject.type} ${subject.property.joinToString(", ")}"
        }

    private fun fillTemplate(
        template: String,
        values: Map<String, String>,
    ): String = template.replace(Regex("\\{\\{(\\w+)}}")) { values[it.groupValues[1]].orEmpty() }

    /**
     * Reports only the last path segment, and falls back to the whole reference when the path has
     * no file name.
     */
    private fun String.fileName(): String = Path.of(this).fileName?.toString() ?: this

    private fun problemKey(problem: LintProblem): String {
        // Only the first location is part of the key, so any later locations do not affect
        // deduplication.
        val location = problem.location.firstOrNull()
        return buildString(128) {
            append(problem.ruleId)
            append('|')
            append(problem.severity)
            append('|')
            append(problem.message)
            append('|')
            append(
                location?.let { "${it.source.absoluteRef}|${it.pointer}|${it.reportOnKey}" }.orEmpty(),
            )
        }
    }
}
