/*
 * Runs the examples validation from `ExamplesCommand.Validate` with competing-example detection
 * added, as the picocli `validate` subcommand. Around the delegated call it registers a listener
 * on the after-loading-static-examples hook, configured by `--competing-example-detection` to fail
 * or only warn, and always removes it afterwards.
 */
package io.ralraro.openapi.commands2

import application.ExamplesCommand
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.openapi.competing.CompetingExamplesListener
import java.util.concurrent.Callable
import kotlin.jvm.JvmField
import picocli.CommandLine.Command
import picocli.CommandLine.ITypeConverter
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

@Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples against the specification, identify competing examples"]
)
/**
 * The validate options are mixed in, so all of its flags are accepted by this command and read by
 * `validate.call()`.
 */
class SwaggerValidateOpenApiCommand(@field:Mixin @JvmField var validate: ExamplesCommand.Validate = ExamplesCommand.Validate()) : Callable<Int> {
    @Option(
        names = ["--competing-example-detection"],
        description = ["Whether to exit with error or show warning on detecting competing examples. Options: STRICT, LENIENT"],
        converter = [CompetingDetectionConverter::class],
        defaultValue = "STRICT"
    )
    val competingDetection: CompetingDetection = CompetingDetection.STRICT

    override fun call(): Int {
        // STRICT gives the listener `true` and LENIENT gives `false`.
        val listener = CompetingExamplesListener(competingDetection.failsOnCompetition())
        LifecycleHooks.afterLoadingStaticExamples.register(listener)
        // Removal in `finally` keeps the listener from staying registered on the shared hook after
        // a run, even when validation throws.
        return try {
            validate.call()
        } finally {
            LifecycleHooks.afterLoadingStaticExamples.remove(listener)
        }
    }

    enum class CompetingDetection {
        STRICT {
            override fun failsOnCompetition(): Boolean = true
            override fun getLogLevel(): String = "ERROR"
        },

        LENIENT {
            override fun failsOnCompetition(): Boolean = false
            override fun getLogLevel(): String = "WARNING"
        };

        abstract fun failsOnCompetition(): Boolean
        abstract fun getLogLevel(): String
    }

    /**
     * Case-insensitive, so `lenient` and `Strict` are accepted; anything else throws with the list
     * of valid names.
     */
    class CompetingDetectionConverter : ITypeConverter<CompetingDetection> {
        fun parse(value: String): CompetingDetection =
            CompetingDetection.entries.firstOrNull {
                it.name.equals(value, ignoreCase = true)
            } ?: throw IllegalArgumentException(
                "Invalid value: $value. Expected one of: ${CompetingDetection.entries.joinToString(", ")}"
            )

        override fun convert(value: String): CompetingDetection = parse(value)
    }
}
