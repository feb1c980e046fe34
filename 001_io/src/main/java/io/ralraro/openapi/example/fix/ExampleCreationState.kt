/*
 * Declares two example states, CREATED and EXISTED, in that order.
 */
package io.ralraro.openapi.example.fix

enum class ExampleCreationState {
    CREATED, EXISTED
}
