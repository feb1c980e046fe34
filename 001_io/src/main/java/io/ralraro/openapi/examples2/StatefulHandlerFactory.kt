/*
 * Supplies the stateful stub handler, building a new StatefulHandler from the given context on
 * each call.
 */
package io.ralraro.openapi.examples2

import io.ralraro.stub.HttpStubHandler
import io.ralraro.stub.HttpStubHandlerContext
import io.ralraro.stub.HttpStubHandlerFactory

class StatefulHandlerFactory : HttpStubHandlerFactory {
    override fun stateful(context: HttpStubHandlerContext): HttpStubHandler.Stateful {
        return StatefulHandler(context)
    }
}
