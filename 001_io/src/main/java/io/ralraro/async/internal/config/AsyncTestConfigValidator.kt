/*
 * Checks the async test run options for one AsyncAPI specification. The configuration is resolved
 * and parsed into a test DTO. If parsing fails, the result is a single error naming the
 * specification and the exception. Otherwise the servers are passed to validateServers, tagged
 * with config type "test" and the spec-level-servers flag.
 */
package io.ralraro.async.internal.config

import io.ralraro.async.internal.client.config.AsyncTestConfig
import io.ralraro.core.config.v3.ApplicableProtocolConfig
import io.ralraro.core.config.v3.TypedProtocolConfigValidator
import io.ralraro.core.config.v3.components.runOptions.AsyncApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.validation.ConfigValidationMetadata
import io.ralraro.core.config.validation.ConfigValidationOutput
import io.ralraro.core.config.validation.ConfigValidationSeverity
import java.io.File

internal class AsyncTestConfigValidator :
    TypedProtocolConfigValidator<AsyncApiTestConfig, RunOptionsSpecifications>(
        configType = AsyncApiTestConfig::class,
        specificationFamily = RunOptionsSpecifications::class
    ) {
    override fun validateTyped(
        specification: File,
        definition: SpecificationDefinition,
        configuration: ApplicableProtocolConfig<AsyncApiTestConfig, RunOptionsSpecifications>
    ): List<ConfigValidationOutput> {
        val resolvedConfig = configuration.resolve()
        val dto = AsyncTestConfig.readConfigDTO(resolvedConfig.config)

        // The error is reported on the config's own context under keyword "propertyNames". Its
        // message falls back to the exception's class name when the message is null.
        val exception = dto.exceptionOrNull()
        if (exception != null) {
            return listOf(
                resolvedConfig.context.error(
                    severity = ConfigValidationSeverity.ERROR,
                    message = "Invalid async test configuration for the AsyncAPI specification " +
                        "${definition.describeSpecification()}: ${exception.message ?: exception::class.simpleName}",
                    metadata = ConfigValidationMetadata(keyword = "propertyNames")
                )
            )
        }

        // getOrThrow cannot fail here because the failure case returned above. Server references
        // are validated only when the servers are declared at spec level.
        return validateServers(
            servers = dto.getOrThrow().servers,
            configMap = resolvedConfig.config,
            context = resolvedConfig.serversContext,
            validateReferences = resolvedConfig.specLevelServers,
            specification = definition,
            configType = "test",
            specFile = specification,
        )
    }
}
