package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneEnum
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneProperty
import dev.obriria.nna.plugin.ir.KneType

public class NativeBridgeGenerator {
    /**
     * Writes the map as parallel key and value arrays. Nothing is written unless the whole map
     * fits, so the caller never sees a partly filled buffer.
     */
    private fun appendMapReturn(builder: StringBuilder, type: KneType.MAP) {
        builder.appendLine("    val _keys = _result.keys.toList()")
        builder.appendLine("    val _values = _result.values.toList()")

        // String entries are packed back to back, each followed by a 0 terminator, so each one
        // costs its UTF-8 length plus 1. For example, keys "ab" and "c" need 3 + 2 = 5 bytes of
        // outKeysLen.
        val keyFits = if (type.keyType == KneType.STRING) {
            "_keys.sumOf { it.encodeToByteArray().size + 1 } <= outKeysLen"
        } else {
            "true"
        }
        val valFits = if (type.valueType == KneType.STRING) {
            "_values.sumOf { it.encodeToByteArray().size + 1 } <= outValuesLen"
        } else {
            "true"
        }
        // On overflow the whole map is kept in _kneOverflow and Int.MIN_VALUE is returned in place
        // of a size. Non-string arrays are bounded only by the entry count outLen.
        builder.appendLine(
            "    if (_result.size > outLen || !($keyFits) || !($valFits)) " +
                "{ _kneOverflow.value = _result; return Int.MIN_VALUE }"
        )
        // The non-string loops emitted by appendMapArrayWrite index up to _writeLen, so it must be
        // declared before those writes.
        builder.appendLine("    val _writeLen = _result.size")

        appendMapArrayWrite(builder, "_keys", type.keyType, "outKeys",
            if (type.keyType == KneType.STRING) "outKeysLen" else null)
        appendMapArrayWrite(builder, "_values", type.valueType, "outValues",
            if (type.valueType == KneType.STRING) "outValuesLen" else null)
        builder.appendLine("    return _result.size")
    }

    /**
     * For STRING, bufLenName must be non-null, or the emitted code becomes "null!!". For other
     * types the emitted code asserts that bufName is non-null.
     */
    private fun appendMapArrayWrite(
        builder: StringBuilder, listExpr: String, elemType: KneType,
        bufName: String, bufLenName: String?
    ) {
        when (elemType) {
            KneType.STRING -> {
                builder.appendLine("    var _${bufName}Offset = 0")
                builder.appendLine("    for (_s in $listExpr) {")
                builder.appendLine("        val _bytes = _s.encodeToByteArray()")
                // This stops at the first string that would not fit. The overflow check already
                // ran, so in the map path it does not trigger.
                builder.appendLine("        if (_${bufName}Offset + _bytes.size + 1 > ${bufLenName}!!) break")
                // With a null buffer the writes are skipped but the offset still advances.
                builder.appendLine("        _bytes.forEachIndexed { i, b -> ${bufName}?.set(_${bufName}Offset + i, b) }")
                builder.appendLine("        ${bufName}?.set(_${bufName}Offset + _bytes.size, 0)")
                builder.appendLine("        _${bufName}Offset += _bytes.size + 1")
                builder.appendLine("    }")
            }
            // Booleans cross the boundary as 1 or 0, and enums as their ordinal.
            KneType.BOOLEAN -> builder.appendLine("    for (i in 0 until _writeLen) ${bufName}!![i] = if ($listExpr[i]) 1 else 0")
            is KneType.ENUM -> builder.appendLine("    for (i in 0 until _writeLen) ${bufName}!![i] = $listExpr[i].ordinal")
            else -> builder.appendLine("    for (i in 0 until _writeLen) ${bufName}!![i] = $listExpr[i]")
        }
    }

    /**
     * Collection parameters are passed by a suffixed local name, so "items" of LIST becomes
     * "itemsList". Every other parameter is passed by its own name.
     */
    private fun buildCollectionParamConversion(paramName: String, type: KneType): String = when (type) {
        is KneType.LIST -> "${paramName}List"
        is KneType.SET -> "${paramName}Set"
        is KneType.MAP -> "${paramName}Map"
        else -> paramName
    }

    private fun appendProperty(
        builder: StringBuilder, prop: KneProperty,
        cls: KneClass, prefix: String
    ) {
        val getterName = "${prefix}_${cls.simpleName}_get_${prop.name}"
        val isCollProp = isCollection(prop.type)
        val returnDc = extractDataClass(prop.type)
        val returnsNullableDc = prop.type is KneType.NULLABLE && (prop.type as KneType.NULLABLE).inner is KneType.DATA_CLASS
        if (isCollProp) {
            builder.appendLine("@CName(\"$getterName\")")
            builder.appendLine("fun `$getterName`(handle: Long): Long {")
            appendTryCatchStart(builder)
            builder.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
            // A collection is returned as a new StableRef address. The caller receives the handle,
            // and it stays pinned until someone disposes it.
            builder.appendLine("    return StableRef.create(obj.${prop.name} as Any).asCPointer().toLong()")
            appendTryCatchEnd(builder, KneType.LONG)
            builder.appendLine("}")
            builder.appendLine()
        } else if (returnDc != null) {
            val dcOutParams = buildDataClassOutParams(returnDc)
            // A nullable data class getter returns Int, while a non-null one returns nothing. The
            // matching type is passed to appendTryCatchEnd so the error path returns the same
            // type.
            val returnDecl = if (returnsNullableDc) ": Int" else ""
            builder.appendLine("@CName(\"$getterName\")")
            builder.appendLine("fun `$getterName`(handle: Long$dcOutParams)$returnDecl {")
            appendTryCatchStart(builder)
            builder.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
            if (returnsNullableDc) {
                appendNullableDataClassReturn(builder, "obj.${prop.name}", returnDc)
            } else {
                appendDataClassReturn(builder, "obj.${prop.name}", returnDc)
            }
            appendTryCatchEnd(builder, if (returnsNullableDc) KneType.INT else KneType.UNIT)
            builder.appendLine("}")
            builder.appendLine()
        } else {
            val extraParams =
                if (returnsViaBuffer(prop.type)) ", outBuf: CPointer<ByteVar>?, outLen: Int" else ""
            val returnDecl = buildReturnDecl(prop.type)
            builder.appendLine("@CName(\"$getterName\")")
            builder.appendLine("fun `$getterName`(handle: Long$extraParams)$returnDecl {")
            appendTryCatchStart(builder)
            builder.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
            appendReturnStatement(builder, "obj.${prop.name}", prop.type)
            appendTryCatchEnd(builder, prop.type)
            builder.appendLine("}")
            builder.appendLine()
        }

        // Setter for mutable properties
        if (prop.mutable) {
            val setterName = "${prefix}_${cls.simpleName}_set_${prop.name}"
            if (isCollProp) {
                builder.appendLine("@CName(\"$setterName\")")
                builder.appendLine("fun `$setterName`(handle: Long, value: Long) {")
                appendTryCatchStart(builder)
                builder.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
                // The incoming Long must be a StableRef address. The casts below are unchecked on
                // element types.
                builder.appendLine("    val _ref = value.toCPointer<COpaque>()!!.asStableRef<Any>()")
                when (val inner = unwrapCollection(prop.type)) {
                    is KneType.LIST -> {
                        builder.appendLine("    val _coll = _ref.get() as List<*>")
                        builder.appendLine("    obj.${prop.name} = _coll as List<${(inner as KneType.LIST).elementType.jvmTypeName}>")
                    }
                    is KneType.SET -> {
                        builder.appendLine("    val _coll = _ref.get() as Set<*>")
                        builder.appendLine("    obj.${prop.name} = _coll as Set<${(inner as KneType.SET).elementType.jvmTypeName}>")
                    }
                    is KneType.MAP -> {
                        builder.appendLine("    val _coll = _ref.get() as Map<*, *>")
                        builder.appendLine("    obj.${prop.name} = _coll as Map<${(inner as KneType.MAP).keyType.jvmTypeName}, ${(inner as KneType.MAP).valueType.jvmTypeName}>")
                    }
                    else -> {}
                }
                // The setter consumes the caller's handle and disposes it after assignment. obj
                // still holds the collection itself, so passing the same handle again is invalid.
                builder.appendLine("    _ref.dispose()")
                appendTryCatchEnd(builder, KneType.UNIT)
                builder.appendLine("}")
                builder.appendLine()
            } else {
                val valueParam = "value: ${prop.type.nativeBridgeType}"
                builder.appendLine("@CName(\"$setterName\")")
                builder.appendLine("fun `$setterName`(handle: Long, $valueParam) {")
                appendTryCatchStart(builder)
                builder.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
                appendSetterBody(builder, "obj.${prop.name}", prop.type)
                appendTryCatchEnd(builder, KneType.UNIT)
                builder.appendLine("}")
                builder.appendLine()
            }
        }
    }

    private fun appendCompanionMethod(
        builder: StringBuilder, fn: KneFunction,
        cls: KneClass, prefix: String
    ) {
        val symbolName = "${prefix}_${cls.simpleName}_companion_${fn.name}"
        val returnsViaBuffer = returnsViaBuffer(fn.returnType)
        val extraParams = if (returnsViaBuffer) ", outBuf: CPointer<ByteVar>?, outLen: Int" else ""
        val paramsWithExtra = fn.params.joinToString(", ") { "${it.name}: ${it.type.nativeBridgeType}" }
        val allParams = paramsWithExtra + extraParams
        // This strips the leading ", " left when fn has no parameters but returns via a buffer.
        // That case yields "outBuf: CPointer<ByteVar>?, outLen: Int".
        val cleanParams = allParams.trimStart(',', ' ')
        val returnDecl = buildReturnDecl(fn.returnType)

        builder.appendLine("@CName(\"$symbolName\")")
        builder.appendLine("fun `$symbolName`($cleanParams)$returnDecl {")
        appendTryCatchStart(builder)
        appendObjectParamConversions(builder, fn)

        val callArgs = fn.params.joinToString(", ") { p -> buildCollectionParamConversion(p.name, p.type) }
        appendReturnStatement(builder, "${cls.fqName}.${fn.name}($callArgs)", fn.returnType)

        appendTryCatchEnd(builder, fn.returnType)
        builder.appendLine("}")
        builder.appendLine()
    }

    private fun appendCompanionProperty(
        builder: StringBuilder, prop: KneProperty,
        cls: KneClass, prefix: String
    ) {
        val getterName = "${prefix}_${cls.simpleName}_companion_get_${prop.name}"
        // Companion members need no handle, so only the buffer parameters can appear here.
        val getterParams = if (returnsViaBuffer(prop.type)) "outBuf: CPointer<ByteVar>?, outLen: Int" else ""
        val returnDecl = buildReturnDecl(prop.type)
        builder.appendLine("@CName(\"$getterName\")")
        builder.appendLine("fun `$getterName`($getterParams)$returnDecl {")
        appendTryCatchStart(builder)
        appendReturnStatement(builder, "${cls.fqName}.${prop.name}", prop.type)
        appendTryCatchEnd(builder, prop.type)
        builder.appendLine("}")
        builder.appendLine()

        if (prop.mutable) {
            val setterName = "${prefix}_${cls.simpleName}_companion_set_${prop.name}"
            val valueParam = "value: ${prop.type.nativeBridgeType}"
            builder.appendLine("@CName(\"$setterName\")")
            builder.appendLine("fun `$setterName`($valueParam) {")
            appendTryCatchStart(builder)
            appendSetterBody(builder, "${cls.fqName}.${prop.name}", prop.type)
            appendTryCatchEnd(builder, KneType.UNIT)
            builder.appendLine("}")
            builder.appendLine()
        }
    }

    private fun appendEnum(builder: StringBuilder, ke: KneEnum, prefix: String) {
        val p = prefix
        val n = ke.simpleName
        val fq = ke.fqName

        builder.appendLine("@CName(\"${p}_${n}_name\")")
        // An ordinal outside entries throws inside the try block and takes the STRING error path.
        builder.appendLine("fun `${p}_${n}_name`(ordinal: Int, outBuf: CPointer<ByteVar>?, outLen: Int): Int {")
        appendTryCatchStart(builder)
        appendStringReturn(builder, "$fq.entries[ordinal].name")
        appendTryCatchEnd(builder, KneType.STRING)
        builder.appendLine("}")
        builder.appendLine()

        builder.appendLine("@CName(\"${p}_${n}_count\")")
        // Callers can enumerate names with ordinals 0 until this count.
        builder.appendLine("fun `${p}_${n}_count`(): Int {")
        appendTryCatchStart(builder)
        builder.appendLine("    return $fq.entries.size")
        appendTryCatchEnd(builder, KneType.INT)
        builder.appendLine("}")
        builder.appendLine()
    }

    // Top-level functions

    private fun appendTopLevelFunction(builder: StringBuilder, fn: KneFunction, prefix: String) {
        val symbolName = "${prefix}_${fn.name}"
        val returnsViaBuffer = returnsViaBuffer(fn.returnType)
        val extraParams = if (returnsViaBuffer) ", outBuf: CPointer<ByteVar>?, outLen: Int" else ""
        // As in appendCompanionMethod, the trim drops the leading separator when there are no
        // declared parameters.
        val allParams = (fn.params.joinToString(", ") { "${it.name}: ${it.type.nativeBridgeType}" } + extraParams)
            .trimStart(',', ' ')
        val returnDecl = buildReturnDecl(fn.returnType)

        builder.appendLine("@CName(\"$symbolName\")")
        builder.appendLine("fun `$symbolName`($allParams)$returnDecl {")
        appendTryCatchStart(builder)
        appendObjectParamConversions(builder, fn)

        val callArgs = fn.params.joinToString(", ") { p -> buildCollectionParamConversion(p.name, p.type) }
        appendReturnStatement(builder, "${fn.name}($callArgs)", fn.returnType)

        appendTryCatchEnd(builder, fn.returnType)
        builder.appendLine("}")
        builder.appendLine()
    }

}
