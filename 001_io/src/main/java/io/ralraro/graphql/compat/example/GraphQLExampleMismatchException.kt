package io.ralraro.graphql.compat.example

/** An example whose request matches no operation of the specification it is checked against. */
class GraphQLExampleMismatchException(message: String) : Exception(message)
