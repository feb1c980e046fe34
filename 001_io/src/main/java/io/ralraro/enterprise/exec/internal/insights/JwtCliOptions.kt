/*
 * Picocli options holding one trusted issuer and its JWKS URL. Both are required and, per their
 * descriptions, are repeated together for each issuer.
 */
package io.ralraro.enterprise.exec.internal.insights

import picocli.CommandLine

class JwtCliOptions {
    @CommandLine.Option(
        names = ["--jwt-issuer"],
        required = true,
        description = ["Trusted JWT issuer. Repeat with --jwt-jwks-url for each issuer."],
    )
    lateinit var issuer: String

    @CommandLine.Option(
        names = ["--jwt-jwks-url"],
        required = true,
        description = ["JWKS URL for this issuer. Repeat with --jwt-issuer for each issuer."],
    )
    lateinit var jwksUrl: String
}
