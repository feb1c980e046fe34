/*
 * Builds a runnable set of Kafka scenarios from an async contract file. The factory loads the
 * specification, takes its resolver and spec, and turns each scenario into a
 * KafkaScenarioExecutor. The resulting list, together with the file and execution mode, backs the
 * ExecutionConfig properties.
 */
package io.ralraro.kafka.runner

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config2.ExecutionConfig
import io.ralraro.async.core.internal.scenario.Scenario2
import io.ralraro.async.core.schemapatterns.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.kafka.admin.KafkaMessageClient
import io.ralraro.kafka.internal.execution.KafkaPropertyOverrides
import io.ralraro.kafka.internal.execution.KafkaScenarioExecutor
import java.io.File

class ScenarioSet(
    override val scenarios: List<Scenario2>,
    override val contractFile: File,
    override val executionMode: ExecutionMode
) : ExecutionConfig {
    companion object ScenarioSetFactory {
        fun create(
            contractFile: File,
            executionMode: ExecutionMode,
            strictMode: Boolean,
            config: RalraroConfig,
            kafkaOverrides: KafkaPropertyOverrides = KafkaPropertyOverrides()
        ): ScenarioSet {
            val specification = AsyncSpecification.fromFile(contractFile, executionMode)
            val specBundle = specification.load()
            val resolver = specBundle.resolver
            val spec = specBundle.specification
            // Every executor shares the same resolver, spec, strict flag, config and overrides;
            // only the scenario and its name differ.
            val scenarios = spec.scenarios(resolver).map{
                // A fresh message client is created per scenario, so executors hold no client in
                // common; servers and protocols are also looked up again for each scenario by
                // execution mode.
                val msgClient = KafkaMessageClient(executionMode)
                KafkaScenarioExecutor(
                    name = it.name,
                    scenario = it,
                    resolver = resolver,
                    strictMode = strictMode,
                    config = config,
                    specification = spec,
                    messageClient = msgClient,
                    servers = KafkaMessageClient.getAvailableServers(executionMode),
                    protocols = KafkaMessageClient.getAvailableProtocols(executionMode),
                    kafkaOverrides = kafkaOverrides
                )
            }
            return ScenarioSet(scenarios, contractFile, executionMode)
        }
    }
}
