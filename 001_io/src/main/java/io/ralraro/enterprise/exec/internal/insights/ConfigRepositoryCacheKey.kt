/*
 * Value key whose equality and hashing come from repository URL and branch together.
 */
package io.ralraro.enterprise.exec.internal.insights

data class ConfigRepositoryCacheKey(val repositoryUrl: String, val branch: String)
