/*
 * Builds the test scenarios of one gRPC service by handing its spec name, directory and config to
 * GrpcScenario.fromService.
 */
package io.ralraro.grpc.internal.scenario

import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.internal.model.GrpcService
import io.ralraro.grpc.scenario.GrpcScenario
import java.io.File

object ScenarioBuilder {
    fun buildScenarios(service: GrpcService, specName: String, specDir: File, config: RalraroConfig): List<GrpcScenario> =
        GrpcScenario.fromService(service, specName, specDir, config)
}
