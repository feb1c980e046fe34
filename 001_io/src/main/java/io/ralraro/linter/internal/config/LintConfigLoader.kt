/*
 * Turns a YAML lint config into the rule sets for one run: the file is located if no path is
 * given, parsed, validated, and then one profile is chosen and flattened. The public entry points
 * all funnel into loadConfigAt, which calls loadValidatedConfig and then createLintPlan. Every
 * failure surfaces as IllegalArgumentException with the messages joined by newlines.
 * createLintPlan relies on the config having passed validation, because resolveProfile follows
 * profile extends without its own cycle check. One mapper instance is shared by reading and by
 * callers of mapper().
 */
package io.ralraro.linter.internal.config

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.linter.internal.gitconfig.ConfigLocator
import io.ralraro.linter.internal.run.ConfigOrigin
import io.ralraro.linter.internal.run.Invocation
import io.ralraro.linter.internal.run.LintRunContext
import io.ralraro.linter.internal.run.LintRunMetadata
import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.Profile
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleSet
import io.ralraro.linter.internal.model.deepMerge
import io.ralraro.linter.internal.rules.registry.RuleRegistry
import java.nio.file.Path

object LintConfigLoader {
    /**
     * Unknown properties are ignored whenever this mapper binds to typed classes, including for
     * callers that obtain it through mapper().
     */
    private val yamlMapper = ObjectMapper(YAMLFactory()).apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    fun mapper(): ObjectMapper = yamlMapper

    fun loadConfigFromPath(
        configFile: String? = null,
        profile: String? = null,
        baseDir: Path = Path.of("").toAbsolutePath(),
        origin: ConfigOrigin = ConfigOrigin.LOCAL,
        source: Invocation = Invocation.CLI,
    ): LintRunContext {
        // A null file name stays null, so loadConfigAt falls back to searching from baseDir.
        return loadConfigAt(configFile?.let(Path::of), baseDir, profile, origin, source)
    }

    fun loadConfigAt(
        configPath: Path?,
        baseDir: Path,
        profile: String? = null,
        origin: ConfigOrigin = ConfigOrigin.LOCAL,
        source: Invocation = Invocation.CLI,
    ): LintRunContext {
        // An explicit path wins over the search. If there is no path and the locator finds
        // nothing, the run stops here.
        val resolvedPath = configPath
            ?: ConfigLocator.findConfigFile(baseDir)
            ?: throw IllegalArgumentException("No config file found. Create ralraro-linter.yaml with rules and at least one profile.")
        val config = loadValidatedConfig(resolvedPath)
        return createLintPlan(config, resolvedPath, baseDir, profile, origin, source)
    }

    fun loadValidatedConfig(path: Path): LintConfig {
        val config = readConfig(path)
        val errors = validateConfig(config)
        // All validation errors are reported together in a single exception, one per line.
        require(errors.isEmpty()) {
            errors.joinToString(separator = "\n")
        }
        return config
    }

    fun createLintPlan(
        config: LintConfig,
        configPath: Path,
        baseDir: Path,
        profile: String? = null,
        origin: ConfigOrigin = ConfigOrigin.LOCAL,
        source: Invocation = Invocation.CLI,
    ): LintRunContext {
        val selectedProfileName = selectProfile(config, profile)
        val selectedProfile = resolveProfile(config, selectedProfileName)
        // Two rule sets are built from the same profile. ruleSet expands the profile's
        // rules.extends into the named built-in rulesets. explicitRuleSet passes an empty map, so
        // those names contribute nothing and only include, exclude and override remain.
        return LintRunContext(
            ruleSet = buildRuleSet(config, selectedProfile, RuleSets.ruleSetsByName),
            explicitRuleSet = buildRuleSet(config, selectedProfile, emptyMap()),
            configPath = configPath,
            workingDirectory = baseDir,
            metadata = LintRunMetadata(
                ruleSets = selectedProfile.rules.extends,
                configOrigin = origin,
                profileName = selectedProfileName,
                invocation = source,
            ),
        )
    }

    /**
     * Each entry goes through the same selection as a single run. For example, [null, "ci"] with
     * profiles default and ci gives ["default", "ci"].
     */
    fun resolveProfiles(config: LintConfig, names: List<String?>): List<String> {
        return names.map { selectProfile(config, it) }
    }

    /**
     * A given name must exist. Without a name, a config with exactly one profile uses it, and a
     * config with several profiles needs one called "default".
     */
    private fun selectProfile(config: LintConfig, profileName: String?): String {
        if (profileName != null) {
            require(profileName in config.profiles) {
                "Unknown profile '$profileName'. Available profiles: ${config.profiles.keys.sorted().joinToString(", ")}"
            }
            return profileName
        }

        return when (config.profiles.size) {
            0 -> throw IllegalArgumentException("Config must define at least one profile.")
            1 -> config.profiles.keys.single()
            else -> {
                require("default" in config.profiles) {
                    "Multiple profiles are available. Pass --profile with one of: ${config.profiles.keys.sorted().joinToString(", ")}"
                }
                "default"
            }
        }
    }

    private fun readConfig(path: Path): LintConfig {
        // The file is read as a generic map first. ConfigParser's problems are thrown before any
        // semantic validation runs.
        val map: Map<String, Any?> = yamlMapper.readValue(path.toFile(), MAP_TYPE)
        val parseResult = ConfigParser.parse(map)
        if (parseResult.problems.isNotEmpty()) {
            throw IllegalArgumentException(parseResult.problems.joinToString("\n"))
        }
        return parseResult.lintConfig
    }

    /**
     * Errors are collected rather than thrown at the first one. distinct() drops repeats, such as
     * the same invalid id appearing in both exclude and override.
     */
    private fun validateConfig(config: LintConfig): List<String> {
        val errors = mutableListOf<String>()
        val availableProfiles = config.profiles.keys
        val builtinRuleIds = RuleRegistry.getRuleKeys()
        // Included, excluded and overridden ids may name a built-in rule or a custom rule from the
        // root inventory.
        val availableRules = builtinRuleIds + config.rules.keys

        if (config.profiles.isEmpty()) {
            errors += "Config must define at least one profile."
        }

        config.rules.keys.filter { it in builtinRuleIds }.forEach { ruleId ->
            errors += "Built-in rule '$ruleId' must not be declared in root rules inventory."
        }
        // Ids that are built-in pass; any other id must match the id pattern.
        errors += findInvalidRuleIds(config.rules.keys, builtinRuleIds)

        config.profiles.forEach { (profileName, profile) ->
            profile.extends.forEach { parentName ->
                if (parentName !in availableProfiles) {
                    errors += "Unknown profile '$parentName' referenced from profile '$profileName'."
                }
            }

            // rules.extends must name built-in rulesets, never profiles; profile inheritance
            // belongs in the profile's own extends.
            profile.rules.extends.forEach { rulesetName ->
                if (rulesetName !in RuleSets.ruleSetsByName) {
                    errors += "Unknown ruleset '$rulesetName' referenced from profile '$profileName'.rules."
                }
                if (rulesetName in availableProfiles) {
                    errors += "Profile '$rulesetName' must not be referenced from profile '$profileName'.rules.extends."
                }
            }

            profile.rules.include.forEach { ruleId ->
                if (ruleId !in availableRules) {
                    errors += "Unknown included rule '$ruleId' in profile '$profileName'."
                }
            }

            profile.rules.exclude.forEach { ruleId ->
                if (ruleId !in availableRules) {
                    errors += "Unknown excluded rule '$ruleId' in profile '$profileName'."
                }
            }

            profile.rules.override.keys.forEach { ruleId ->
                if (ruleId !in availableRules) {
                    errors += "Unknown overridden rule '$ruleId' in profile '$profileName'."
                }
            }

            // Format checks cover exclude and override ids; include ids are only checked for
            // existence above.
            errors += findInvalidRuleIds(profile.rules.exclude.toSet(), builtinRuleIds)
            errors += findInvalidRuleIds(profile.rules.override.keys, builtinRuleIds)
        }

        errors += findCircularExtends(config)
        return errors.distinct()
    }

    /**
     * Layers are applied in order: named rulesets, then included rules, then excluded rules
     * removed. Excluded rules are then forced off, and finally the profile's types and overrides
     * are applied. Because merge lets the later set win per id, an override on an excluded rule
     * replaces its off setting.
     */
    private fun buildRuleSet(config: LintConfig, profile: Profile, rulesetsByName: Map<String, RuleSet>): RuleSet {
        val selectedRules = mergeRuleSets(profile.rules.extends, rulesetsByName)
            .merge(selectRules(config, profile.rules.include))
            .withExcludedRules(profile.rules.exclude)
        // Excluded rules are kept explicitly switched off so later merges cannot re-enable them
        val excludedRuleOverrides = RuleSet(
            rules = profile.rules.exclude.associateWith { RuleConfig.SeverityOnly(LintSeverity.off) }
        )
        return selectedRules
            .merge(excludedRuleOverrides)
            .merge(RuleSet(types = profile.types, rules = profile.rules.override))
    }

    /**
     * The profile starts with its extends cleared. Each parent is resolved recursively and used as
     * the deepMerge receiver, with the accumulated result as the argument.
     */
    private fun resolveProfile(config: LintConfig, profileName: String): Profile {
        val profile = config.profiles[profileName] ?: throw IllegalArgumentException("Unknown profile '$profileName'.")
        var resolved = profile.copy(extends = emptyList())
        profile.extends.forEach { parentName ->
            resolved = resolveProfile(config, parentName).deepMerge(resolved)
        }
        return resolved
    }

    /**
     * Names are merged left to right, so a later ruleset replaces an earlier one's entry for the
     * same id. Names missing from the map add nothing.
     */
    private fun mergeRuleSets(ruleSetNames: List<String>, rulesetsByName: Map<String, RuleSet>): RuleSet {
        var merged = RuleSet()
        ruleSetNames.forEach { ruleSetName ->
            merged = merged.merge(rulesetsByName[ruleSetName] ?: RuleSet())
        }
        return merged
    }

    /**
     * Included ids are taken from the recommended ruleset and the custom root rules. A built-in id
     * absent from the recommended set contributes no entry here.
     */
    private fun selectRules(config: LintConfig, ruleIds: List<String>): RuleSet {
        if (ruleIds.isEmpty()) {
            return RuleSet()
        }
        val allowedIds = ruleIds.toSet()
        val recommendedRules = filterRules(RuleSets.recommended, allowedIds)
        val customRules = RuleSet(rules = config.rules.filterKeys { it in allowedIds })
        return recommendedRules.merge(customRules)
    }

    /**
     * With a extends b and b extends a, the walk goes a then b, then meets a again while it is on
     * the stack. It reports "a -> b -> a".
     */
    private fun findCircularExtends(config: LintConfig): List<String> {
        val cycles = mutableListOf<String>()
        val done = mutableSetOf<String>()
        val stack = linkedSetOf<String>()

        // Depth-first walk; meeting a profile that is still on the stack means a cycle
        fun visit(profileName: String, path: List<String>) {
            if (profileName in done) return
            if (!stack.add(profileName)) {
                cycles += "Circular profile extends detected: ${(path + profileName).joinToString(" -> ")}"
                return
            }

            val profile = config.profiles[profileName] ?: return
            // Unknown parents are skipped here because validateConfig already reports them.
            profile.extends.filter { it in config.profiles }.forEach { parentName ->
                visit(parentName, path + profileName)
            }
            // Marking a profile as done after its subtree is explored means each profile is walked
            // only once across all roots.
            stack.remove(profileName)
            done += profileName
        }

        config.profiles.keys.forEach { profileName ->
            visit(profileName, emptyList())
        }
        return cycles
    }

    /**
     * The pattern allows a lowercase id with an optional "/Segment" suffix. "acme/MyRule" passes,
     * while "MyRule" fails unless it is built in.
     */
    private fun findInvalidRuleIds(ruleIds: Set<String>, builtinRuleIds: Set<String> = emptySet()): List<String> {
        return ruleIds
            .filterNot { it in builtinRuleIds || Regex("[a-z0-9.-]+(/[A-Za-z0-9._-]+)?").matches(it) }
            .map { "Invalid rule id '$it'." }
    }

    /**
     * All other fields are kept. Rules and each version's versioned rules are narrowed to the
     * allowed ids.
     */
    private fun filterRules(ruleSet: RuleSet, allowedIds: Set<String>): RuleSet {
        return ruleSet.copy(
            rules = ruleSet.rules.filterKeys { it in allowedIds },
            versionedRules = ruleSet.versionedRules.mapValues { entry ->
                entry.value.filterKeys { it in allowedIds }
            },
        )
    }

    /**
     * The anonymous TypeReference keeps the generic map type that Jackson needs for readValue.
     */
    private val MAP_TYPE = object : TypeReference<Map<String, Any?>>() {}
}
