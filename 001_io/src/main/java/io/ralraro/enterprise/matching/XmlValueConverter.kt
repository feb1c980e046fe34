@file:JvmName("XmlValueConverter")

package io.ralraro.enterprise.matching

import io.ralraro.core.value.CDATAValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLValue

// Converts a resolved value back into the XML node kind of the original child
fun Value.toXmlValue(xml: XMLValue): XMLValue? {
    // Order matters: text and CDATA children are checked first, so only element children require
    // the result itself to be XML.
    return when {
        xml is StringValue -> toStringValue()
        xml is CDATAValue -> CDATAValue(toStringLiteral())
        this is XMLValue -> this
        else -> null
    }
}
