package io.ralraro.openapi.cli.commands.examples

// Program class missing from the parts: io.ralraro.openapi.cli.commands.examples.SwaggerValidateOpenApiCommand,
// joined to its look-alike, the `examples validate` command of the nested commands2 folder.
typealias SwaggerValidateOpenApiCommand = io.ralraro.openapi.commands2.ValidateCommand2
