package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneType

/**
 * The return-type checks look through exactly one NULLABLE layer, so a doubly wrapped String or
 * List matches neither buffer rule. A String or ByteArray is never a collection, so the two buffer
 * kinds never overlap.
 */
internal class NativeBridgeGenerator(
    private val symbolPrefix: String,
    private val adapter: KneIrAdapter,
) {
    /**
     * These are compile-time constants, so the values are inlined at every use within the module.
     */
    companion object {
        /** Initial credit window granted to a cold Flow stream. */
        internal const val FLOW_INITIAL_CREDITS = 64
    }

    /**
     * Whether a function's return travels through a RETURN buffer: `String`, `ByteArray`, or a
     * NULLABLE of one.
     */
    private fun returnsViaBuffer(type: KneType): Boolean =
        type == KneType.STRING || type == KneType.BYTE_ARRAY ||
            (type is KneType.NULLABLE && (
                type.inner == KneType.STRING || type.inner == KneType.BYTE_ARRAY))

    /**
     * Whether [type] is (or wraps in one NULLABLE) a `LIST`/`SET`/`MAP`.
     */
    private fun isCollection(type: KneType): Boolean =
        when (type) {
            is KneType.LIST, is KneType.SET, is KneType.MAP -> true
            is KneType.NULLABLE -> type.inner is KneType.LIST ||
                type.inner is KneType.SET || type.inner is KneType.MAP
            else -> false
        }

    /** Peel one `?` from a nullable type. A non-nullable type is returned as-is. */
    private fun unwrapCollection(type: KneType): KneType =
        if (type is KneType.NULLABLE) type.inner else type

    /**
     * Whether a function's return travels through a COLLECTION RETURN buffer: a bare
     * `LIST`/`SET`/`MAP` or one of those `?`-wrapped.
     */
    private fun returnsViaCollectionBuffer(type: KneType): Boolean =
        isCollection(type)

}
