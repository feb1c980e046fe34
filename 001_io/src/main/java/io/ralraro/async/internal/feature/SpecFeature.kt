/*
 * Builds a feature from a spec file: the spec is loaded through AsyncSpec.FACTORY, and its
 * resolver and spec are passed to a caller-supplied function that produces the topic executors.
 */
package io.ralraro.async.internal.feature

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.core.IFeature
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import java.io.File

class SpecFeature(
    val specFile: File,
    val tasks: List<TopicExecutor>,
    val resolver: Resolver,
    val executionMode: ExecutionMode) : IFeature {
    
    companion object Factory {
        fun create(
            file: File, mode: ExecutionMode, ignoreFailure: Boolean, config: RalraroConfig, buildTopics: (AsyncSpec, Resolver) -> List<TopicExecutor>
        ): SpecFeature {
            val featureMetadata = AsyncSpec.FACTORY.create(SpecExecutionInfo.from(file), mode, config).featureMetadata
            val resolver = featureMetadata.resolverInstance
            val spec = featureMetadata.specRef
            // The resolver passed to buildTopics is also stored on the feature, so the feature and
            // its topic executors share it.
            return SpecFeature(file, buildTopics(spec, resolver), resolver, mode)
        }
    }
}
