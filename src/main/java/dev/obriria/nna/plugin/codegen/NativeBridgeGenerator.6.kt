package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {

    // ── Extension Function Bridges ─────────────────────────────────────

    /**
     * Generates a @CName bridge for an extension function.
     * The receiver object is passed as the first parameter (receiverHandle).
     */
    private fun StringBuilder.appendExtensionFunction(
        fn: KneFunction,
        prefix: String
    ) {
        // Only object and interface receivers get a bridge. Any other receiver type emits nothing.
        val receiverType = fn.receiverType ?: return
        val receiverSimpleName = when (receiverType) {
            is KneType.OBJECT -> receiverType.simpleName
            is KneType.INTERFACE -> receiverType.simpleName
            else -> return
        }
        val receiverFqName = when (receiverType) {
            is KneType.OBJECT -> receiverType.fqName
            is KneType.INTERFACE -> receiverType.fqName
            else -> return
        }
        // For example, prefix "lib", receiver "Foo" and function "bar" give "lib_Foo_ext_bar".
        val cName = "${prefix}_${receiverSimpleName}_ext_${fn.name}"
        val returnsViaBuffer = returnsViaBuffer(fn.returnType)
        val returnsCollection = returnsViaCollectionBuffer(fn.returnType)
        val returnDc = extractDataClass(fn.returnType)
        val returnsNullableDc = fn.returnType is KneType.NULLABLE && fn.returnType.inner is KneType.DATA_CLASS

        val bufferParams = if (returnsViaBuffer) ", outBuf: CPointer<ByteVar>?, outLen: Int" else ""
        val dcOutParams = returnDc?.let { buildDataClassOutParams(it) } ?: ""
        val collOutParams = if (returnsCollection) buildCollectionOutParams(fn.returnType) else ""
        val paramList = buildExpandedParamList(fn.params)
        // C parameter order is receiverHandle, the expanded params, the byte buffer, then the data
        // class and collection out-params. Callers must pass them in exactly this order.
        val fullParamList = "receiverHandle: Long" +
            (if (paramList.isNotEmpty()) ", $paramList" else "") +
            bufferParams + dcOutParams + collOutParams

        val isDcCollReturn = returnsCollection && isDcCollectionReturn(fn.returnType)
        // This declared return type must stay in step with the type passed to appendTryCatchEnd
        // below, which follows the same branch order.
        val cReturnDecl = if (returnsNullableDc) ": Int"
            else if (returnDc != null) ""
            else if (isDcCollReturn) ": Long"
            else if (returnsCollection) ": Int"
            else buildReturnDecl(fn.returnType)
        appendLine("@CName(\"$cName\")")
        appendLine("fun `$cName`($fullParamList)$cReturnDecl {")
        appendTryCatchStart()

        // The handle must come from a StableRef of the receiver type. A zero handle fails on !!,
        // inside the generated try block.
        appendLine("    val receiver = receiverHandle.toCPointer<COpaque>()!!.asStableRef<$receiverFqName>().get()")

        appendObjectParamConversions(fn)

        // Object params (nullable or not) are passed via their converted `Obj` locals.
        val callArgs = fn.params.joinToString(", ") { p ->
            when {
                p.type is KneType.OBJECT -> "${p.name}Obj"
                // Nullable object params also use the `Obj` local, which
                // appendObjectParamConversions declares as null for a zero handle.
                p.type is KneType.NULLABLE && (p.type as KneType.NULLABLE).inner is KneType.OBJECT -> "${p.name}Obj"
                else -> buildCallArg(p.name, p.type)
            }
        }

        if (returnsNullableDc) {
            appendNullableDataClassReturn(
                "receiver.${fn.name}($callArgs)", returnDc!!
            )
        } else if (returnDc != null) {
            appendDataClassReturn("receiver.${fn.name}($callArgs)", returnDc)
        } else if (returnsCollection) {
            appendCollectionReturn("receiver.${fn.name}($callArgs)", fn.returnType)
        } else {
            appendReturnStatement("receiver.${fn.name}($callArgs)", fn.returnType)
        }

        // Mirrors the cReturnDecl choice. A data class returned through out-params yields Unit,
        // and a nullable data class yields Int.
        appendTryCatchEnd(if (returnsNullableDc) KneType.INT else if (returnDc != null) KneType.UNIT else if (isDcCollReturn) KneType.LONG else if (returnsCollection) KneType.INT else fn.returnType)

        appendLine("}")
        appendLine()
    }

    // ── Sealed class ordinal bridge ─────────────────────────────────────

    private fun StringBuilder.appendSealedOrdinalBridge(cls: KneClass, prefix: String) {
        // Classes without sealed subclasses get no ordinal bridge.
        if (cls.sealedSubclasses.isEmpty()) return
        val cName = "${prefix}_${cls.simpleName}_getSubclassOrdinal"
        appendLine("""@CName("$cName")""")
        appendLine("""fun `$cName`(handle: Long): Int {""")
        appendTryCatchStart()
        appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
        appendLine("    return when (obj) {")
        // The ordinal is the index in sealedSubclasses, so reordering that list changes the
        // numbers the caller receives.
        cls.sealedSubclasses.forEachIndexed { i, fqName ->
            appendLine("        is $fqName -> $i")
        }
        // -1 is returned when the object matches none of the listed subclasses.
        appendLine("        else -> -1")
        appendLine("    }")
        appendTryCatchEnd(KneType.INT)
        appendLine("}")
        appendLine()
    }

    // ── Shared helpers ──────────────────────────────────────────────────

    private fun buildReturnDecl(type: KneType): String = when {
        // The buffer checks come first, so a type returned via a buffer always declares Int
        // whatever its own kind.
        returnsViaBuffer(type) -> ": Int"
        returnsViaCollectionBuffer(type) -> ": Int"
        type == KneType.UNIT -> ""
        type is KneType.OBJECT -> ": Long"
        type is KneType.INTERFACE -> ": Long"
        type is KneType.ENUM -> ": Int"
        type is KneType.NULLABLE -> ": ${type.nativeBridgeType}"
        else -> ": ${type.nativeBridgeType}"
    }

    private fun buildParamConversion(paramName: String, type: KneType): String = when {
        type == KneType.BOOLEAN -> "$paramName != 0"
        // A null C string becomes an empty string for a non-nullable String parameter.
        type == KneType.STRING -> "$paramName?.toKString() ?: \"\""
        type == KneType.BYTE_ARRAY -> "${paramName}Arr"
        type is KneType.LIST -> "${paramName}List"
        type is KneType.SET -> "${paramName}Set"
        type is KneType.MAP -> "${paramName}Map"
        type is KneType.NULLABLE && type.inner is KneType.LIST -> "${paramName}List"
        type is KneType.NULLABLE && type.inner is KneType.SET -> "${paramName}Set"
        type is KneType.NULLABLE && type.inner is KneType.MAP -> "${paramName}Map"
        type is KneType.OBJECT -> "${paramName}Obj"
        type is KneType.INTERFACE -> "${paramName}Obj"
        // Enums cross as ordinals. An ordinal outside entries throws.
        type is KneType.ENUM -> "${type.fqName}.entries[$paramName]"
        type is KneType.FUNCTION -> "${paramName}Fn"
        type is KneType.DATA_CLASS -> "${paramName}Obj"
        type is KneType.NULLABLE && type.inner is KneType.DATA_CLASS -> "${paramName}Obj"
        type is KneType.NULLABLE -> buildNullableParamConversion(paramName, type)
        else -> paramName
    }

    private fun buildNullableParamConversion(paramName: String, type: KneType.NULLABLE): String =
        when (val inner = type.inner) {
            KneType.STRING -> "$paramName?.toKString()"
            // A negative value means null, 0 means false, and any other value means true.
            KneType.BOOLEAN -> "if ($paramName >= 0) ($paramName != 0) else null"
            // A nullable Int travels widened to Long, so Long.MIN_VALUE can never be a real Int
            // and marks null.
            KneType.INT -> "if ($paramName != Long.MIN_VALUE) $paramName.toInt() else null"
            KneType.LONG -> "if ($paramName != Long.MIN_VALUE) $paramName else null"
            // Short and Byte travel as Int, so Int.MIN_VALUE is free to mark null.
            KneType.SHORT -> "if ($paramName != Int.MIN_VALUE) $paramName.toShort() else null"
            KneType.BYTE -> "if ($paramName != Int.MIN_VALUE) $paramName.toByte() else null"
            // The Float's bits travel in the low 32 bits of a Long. Long.MIN_VALUE lies outside
            // that range and marks null.
            KneType.FLOAT -> "if ($paramName != Long.MIN_VALUE) Float.fromBits($paramName.toInt()) else null"
            KneType.DOUBLE -> "if ($paramName != Long.MIN_VALUE) Double.fromBits($paramName) else null"
            is KneType.OBJECT -> "if ($paramName != 0L) $paramName.toCPointer<COpaque>()!!.asStableRef<${(type.inner as KneType.OBJECT).fqName}>().get() else null"
            is KneType.INTERFACE -> "if ($paramName != 0L) $paramName.toCPointer<COpaque>()!!.asStableRef<${(type.inner as KneType.INTERFACE).fqName}>().get() else null"
            is KneType.ENUM -> "if ($paramName >= 0) ${(type.inner as KneType.ENUM).fqName}.entries[$paramName] else null"
            else -> paramName
        }

    private fun buildCallArg(paramName: String, type: KneType): String = when {
        // Strings are passed via a `Str` local declared earlier, whereas buildParamConversion
        // converts them inline.
        type == KneType.STRING -> "${paramName}Str"
        type == KneType.BYTE_ARRAY -> "${paramName}Arr"
        type == KneType.BOOLEAN -> "$paramName != 0"
        type is KneType.LIST -> "${paramName}List"
        type is KneType.SET -> "${paramName}Set"
        type is KneType.MAP -> "${paramName}Map"
        type is KneType.NULLABLE && type.inner is KneType.LIST -> "${paramName}List"
        type is KneType.NULLABLE && type.inner is KneType.SET -> "${paramName}Set"
        type is KneType.NULLABLE && type.inner is KneType.MAP -> "${paramName}Map"
        type is KneType.OBJECT -> "${paramName}Obj"
        type is KneType.ENUM -> "${type.fqName}.entries[$paramName]"
        type is KneType.FUNCTION -> "${paramName}Fn"
        // A nullable function parameter uses a separate `NullFn` local, while a non-null one uses
        // `Fn`.
        type is KneType.NULLABLE && type.inner is KneType.FUNCTION -> "${paramName}NullFn"
        type is KneType.DATA_CLASS -> "${paramName}Obj"
        type is KneType.NULLABLE && type.inner is KneType.DATA_CLASS -> "${paramName}Obj"
        type is KneType.NULLABLE -> buildNullableCallArg(paramName, type)
        else -> paramName
    }

    private fun buildNullableCallArg(paramName: String, type: KneType.NULLABLE): String =
        when (val inner = type.inner) {
            KneType.STRING -> "${paramName}Str"
            is KneType.OBJECT -> "${paramName}Obj"
            KneType.BOOLEAN -> "if ($paramName >= 0) ($paramName != 0) else null"
            KneType.INT -> "if ($paramName != Long.MIN_VALUE) $paramName.toInt() else null"
            KneType.LONG -> "if ($paramName != Long.MIN_VALUE) $paramName else null"
            KneType.SHORT -> "if ($paramName != Int.MIN_VALUE) $paramName.toShort() else null"
            KneType.BYTE -> "if ($paramName != Int.MIN_VALUE) $paramName.toByte() else null"
            KneType.FLOAT -> "if ($paramName != Long.MIN_VALUE) Float.fromBits($paramName.toInt()) else null"
            KneType.DOUBLE -> "if ($paramName != Long.MIN_VALUE) Double.fromBits($paramName) else null"
            is KneType.ENUM -> "if ($paramName >= 0) ${(type.inner as KneType.ENUM).fqName}.entries[$paramName] else null"
            else -> paramName
        }
}
