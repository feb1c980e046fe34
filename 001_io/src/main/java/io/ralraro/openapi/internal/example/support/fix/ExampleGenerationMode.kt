package io.ralraro.openapi.internal.example.support.fix

// Program class missing from the parts: io.ralraro.openapi.internal.example.support.fix.ExampleGenerationMode
// (written from its callers).

/** Who asks for examples: the command line or a server (Studio). */
enum class ExampleGenerationMode {
    CLI,
    SERVER,
}
