package z9.drivers.salto.ship.om

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

/**
 * trims leading/trailing whitespace from string values; a missing value becomes an empty string.
 */
internal object TrimmingStringDeserializer : StdDeserializer<String>(String::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): String =
        p.valueAsString?.trim() ?: ""
}
