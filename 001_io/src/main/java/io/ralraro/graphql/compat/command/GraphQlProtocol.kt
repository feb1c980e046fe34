/*
 * Declares the protocol name "GraphQL" as a top-level constant.
 */
package io.ralraro.graphql.compat.command

const val protocolName: String = "GraphQL"
