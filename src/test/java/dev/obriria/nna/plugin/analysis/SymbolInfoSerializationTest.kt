/*
 * Writes a SymbolInfo to an in-memory Java object stream and reads it back. It then checks that
 * the copy equals the original, including the KneType values nested inside its KneParam lists.
 */
package dev.obriria.nna.plugin.analysis

import dev.obriria.nna.plugin.ir.KneParam
import dev.obriria.nna.plugin.ir.KneType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class SymbolInfoSerializationTest {
    @Test
    fun `symbol info with nested param types survives java serialization`() {
        // A data class type whose own field is a KneParam, so serialization must walk KneType,
        // then KneParam, then KneType again.
        val point = KneType.DATA_CLASS("demo.Point", "Point", listOf(KneParam("x", KneType.INT)))
        val info = SymbolInfo(
            enumFq = null,
            dataClass = "demo.Shape" to listOf(
                KneParam("points", KneType.LIST(point)),
                KneParam("label", KneType.NULLABLE(KneType.STRING), hasDefault = true),
                KneParam("kind", KneType.ENUM("demo.Kind")),
            ),
            interfaceFq = null,
            classFq = "demo.Shape",
            isCommonDataClass = false,
        )
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(info) } }
        val back = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() } as SymbolInfo

        assertEquals(info, back)
        val label = back.dataClass!!.second[1].type as KneType.NULLABLE
        // Equality on a data object compares by type, so this holds for the deserialized STRING.
        assertTrue(label.inner == KneType.STRING)
        // The earlier !! lets this line read dataClass without it; the chain reaches the INT in
        // Point's field inside the LIST.
        assertTrue(((back.dataClass.second[0].type as KneType.LIST).elementType as KneType.DATA_CLASS).fields[0].type == KneType.INT)
    }
}
