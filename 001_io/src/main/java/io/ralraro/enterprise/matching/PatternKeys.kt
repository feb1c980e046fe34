/*
 * Holds the map key under which a regex matcher's expression is configured.
 */
package io.ralraro.enterprise.matching

const val PATTERN_KEY = "pattern"
