// Stand-in for the missing shared library: io.ralraro.core.config.v3.ValidationContext, ApplicableProtocolConfig,
// ProtocolConfigValidator, TypedProtocolConfigValidator (written from their callers).
package io.ralraro.core.config.v3

import io.ralraro.core.config.v3.components.runOptions.IRunOptionSpecification
import io.ralraro.core.config.v3.components.runOptions.IRunOptions
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.validation.ConfigValidationMetadata
import io.ralraro.core.config.validation.ConfigValidationOutput
import io.ralraro.core.config.validation.ConfigValidationSeverity
import java.io.File
import kotlin.reflect.KClass

/** Where in the config file a finding is, as a JSON pointer. */
data class ValidationContext(val location: String = "") {
    fun child(name: String): ValidationContext = ValidationContext("$location/${name.replace("~", "~0").replace("/", "~1")}")
    fun child(index: Int): ValidationContext = ValidationContext("$location/$index")

    fun error(severity: ConfigValidationSeverity, message: String, metadata: ConfigValidationMetadata? = null): ConfigValidationOutput =
        ConfigValidationOutput(severity = severity, error = message, instanceLocation = location, keywordLocation = "#$location", metadata = metadata)

    fun error(severity: ConfigValidationSeverity, errorMessage: String): ConfigValidationOutput = error(severity, errorMessage, null)
}

/** A value of the config together with where it was written. */
data class Located<out T>(val value: T, val context: ValidationContext)

/** The run options that apply to one specification: the protocol's own, or those overridden for the specification. */
sealed class ApplicableProtocolConfig<T : IRunOptions, S : IRunOptionSpecification> {
    abstract val runOptions: Located<T>
    abstract val runOptionType: RunOptionType?

    data class Global<T : IRunOptions, S : IRunOptionSpecification>(override val runOptions: Located<T>) : ApplicableProtocolConfig<T, S>() {
        override val runOptionType: RunOptionType? get() = runOptions.value.type
    }

    data class Override<T : IRunOptions, S : IRunOptionSpecification>(
        override val runOptions: Located<T>,
        val specOverride: Located<S>
    ) : ApplicableProtocolConfig<T, S>() {
        override val runOptionType: RunOptionType? get() = runOptions.value.type
    }
}

/** Checks the run options that apply to a specification of a version 3 config. */
interface ProtocolConfigValidator {
    fun validate(
        specification: File,
        definition: SpecificationDefinition,
        configuration: ApplicableProtocolConfig<out IRunOptions, out IRunOptionSpecification>
    ): List<ConfigValidationOutput>
}

/** A validator for one kind of run options and specification options; other kinds are skipped. */
abstract class TypedProtocolConfigValidator<T : IRunOptions, S : IRunOptionSpecification>(
    private val configType: KClass<T>,
    private val specificationFamily: KClass<S>
) : ProtocolConfigValidator {
    abstract fun validateTyped(specification: File, definition: SpecificationDefinition, configuration: ApplicableProtocolConfig<T, S>): List<ConfigValidationOutput>

    @Suppress("UNCHECKED_CAST")
    override fun validate(
        specification: File,
        definition: SpecificationDefinition,
        configuration: ApplicableProtocolConfig<out IRunOptions, out IRunOptionSpecification>
    ): List<ConfigValidationOutput> {
        if (!configType.isInstance(configuration.runOptions.value)) return emptyList()
        if (configuration is ApplicableProtocolConfig.Override<*, *> && !specificationFamily.isInstance(configuration.specOverride.value)) return emptyList()
        return validateTyped(specification, definition, configuration as ApplicableProtocolConfig<T, S>)
    }
}
