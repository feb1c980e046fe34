/*
 * Implements ValueVisitor as an identity, with each callback handing back the exact case object it
 * received. A fold driven by this visitor therefore carries no per-node information and leaves
 * every case as given.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLValue
import io.ralraro.core.value.fold.FieldObjectValueCase
import io.ralraro.core.value.fold.IndexedListValueCase
import io.ralraro.core.value.fold.OpaqueValueCase
import io.ralraro.core.value.fold.ScalarValueCase
import io.ralraro.core.value.fold.TextValueCase
import io.ralraro.core.value.fold.ValueCase
import io.ralraro.core.value.fold.ValueVisitor
import io.ralraro.core.value.fold.XmlElementValueCase

// Returns every visited case unchanged; the context is always Unit.
object UnitContextValueVisitor : ValueVisitor<Unit, ValueCase<Value, Unit>> {

    /**
     * With a Unit root context, nothing is threaded from a parent value down to its children.
     */
    override val rootContext: Unit = Unit

    override fun opaque(case: OpaqueValueCase<Value, Unit>): OpaqueValueCase<Value, Unit> {
        return case
    }

    override fun scalar(case: ScalarValueCase<Value, Unit>): ScalarValueCase<Value, Unit> {
        return case
    }

    override fun text(case: TextValueCase<Value, Unit>): TextValueCase<Value, Unit> {
        return case
    }

    override fun fieldObject(case: FieldObjectValueCase<Value, Unit>): FieldObjectValueCase<Value, Unit> {
        return case
    }

    override fun indexedList(case: IndexedListValueCase<Value, Unit>): IndexedListValueCase<Value, Unit> {
        return case
    }

    /**
     * Unlike the other callbacks, the XML element case is typed on XMLValue rather than Value.
     */
    override fun xmlElement(case: XmlElementValueCase<XMLValue, Unit>): XmlElementValueCase<XMLValue, Unit> {
        return case
    }
}
