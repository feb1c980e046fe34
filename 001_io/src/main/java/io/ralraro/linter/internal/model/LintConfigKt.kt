/*
 * Supplies the YAML mapper used by LintConfig.toYaml and merges profiles, layering the argument
 * over the receiver.
 */
@file:JvmName("LintConfigKt")

package io.ralraro.linter.internal.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory

internal val yamlMapper: ObjectMapper = ObjectMapper(YAMLFactory())

/**
 * Lists are joined and repeats are dropped, keeping first-seen order, so [a,b] with [b,c] gives
 * [a,b,c]; an empty other.types keeps the receiver's types.
 */
fun Profile.deepMerge(other: Profile): Profile {
    return Profile(
        extends = (extends + other.extends).distinct(),
        types = if (other.types.isEmpty()) types else other.types,
        rules = rules.deepMerge(other.rules)
    )
}

fun ProfileRules.deepMerge(other: ProfileRules): ProfileRules {
    return ProfileRules(
        extends = (extends + other.extends).distinct(),
        include = (include + other.include).distinct(),
        exclude = (exclude + other.exclude).distinct(),
        override = override + other.override
    )
}
