/*
 * Finds the first configured source whose stub or test entries contain the query as a substring,
 * and otherwise returns a new default Source().
 */
package io.ralraro.async.core.messagecount

import io.ralraro.core.Source
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.v3.SpecExecutionConfig

fun findSourceByStub(query: String, ralraroConfig: RalraroConfig): Source {
    // A stub entry matches if its string, or any of its specs, contains the query; a null stub
    // list counts as empty.
    val source = RalraroConfig.getSources(ralraroConfig).firstOrNull { source ->
        source.stub.orEmpty().any { config ->
            when (config) {
                is SpecExecutionConfig.StringValue -> config.value.contains(query)
                is SpecExecutionConfig.ObjectValue -> config.specs.any { it.contains(query) }
            }
        }
    } ?: Source()

    return source
}

fun findSourceByTest(query: String, ralraroConfig: RalraroConfig): Source {
    val source =
        RalraroConfig.getSources(ralraroConfig).find { source -> source.test.orEmpty().any { it.contains(query) } } ?: Source()
    return source
}
