package io.ralraro.openapi.commands

// Program class missing from the parts: io.ralraro.openapi.commands.ContractTestRunner (written from its callers).
import io.ralraro.test.RalraroJUnitSupport

/**
 * The JUnit runner of OpenAPI contract tests; its settings are staged by the caller or taken from
 * the system properties, as in [RalraroJUnitSupport].
 */
class ContractTestRunner : RalraroJUnitSupport()
