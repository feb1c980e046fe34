/*
 * Groups server options under the name of one source description.
 */
package io.ralraro.arazzo.external

data class ArazzoSourceServers(
    val sourceDescriptionName: String,
    val servers: List<ArazzoServerOption>
)
