package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneParam
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {

    private fun StringBuilder.appendMethod(fn: KneFunction, cls: KneClass, prefix: String) {
        val symbolName = "${prefix}_${cls.simpleName}_${fn.name}"
        val returnsViaBuffer = returnsViaBuffer(fn.returnType)
        val returnsDataClass = isDataClassReturn(fn.returnType)
        val returnDc = extractDataClass(fn.returnType)
        val returnsNullableDataClass = fn.returnType is KneType.NULLABLE && fn.returnType.inner is KneType.DATA_CLASS
        val returnsCollection = returnsViaCollectionBuffer(fn.returnType)
        val extraParams = if (returnsViaBuffer) ", outBuf: CPointer<ByteVar>?, outLen: Int" else ""
        val collectionOutParams = if (returnsCollection) buildCollectionOutParams(fn.returnType) else ""
        // DATA_CLASS params are auto-expanded to flat params
        // DATA_CLASS returns write fields to flat out-pointer params
        val paramList = buildExpandedParamList(fn.params)
        val dcOutParams = if (returnDc != null) buildDataClassOutParams(returnDc) else ""
        // Parameter order is handle, expanded params, buffer out-params, data class out-params,
        // then collection out-params. Callers must pass arguments in exactly this order.
        val allParams = "handle: Long${if (paramList.isNotEmpty()) ", $paramList" else ""}${extraParams}${dcOutParams}${collectionOutParams}"
        val dcCollection = returnsCollection && isDcCollectionReturn(fn.returnType)
        val returnDecl = when {
            // A nullable data class return yields 1 when the out-params were written and 0 for
            // null. A non-null data class return yields nothing, and its values travel only
            // through out-params.
            returnsNullableDataClass -> ": Int"
            returnDc != null -> ""
            // Element collections of data classes are a subset of returnsCollection, so this
            // branch must stay above the plain collection branch.
            dcCollection -> ": Long"
            returnsCollection -> ": Int"
            else -> buildReturnDecl(fn.returnType)
        }
        appendLine("@CName(\"$symbolName\")")
        appendLine("fun `$symbolName`($allParams)$returnDecl {")
        appendTryCatchStart()
        // The handle is a StableRef pointer as a Long. A zero handle makes !! throw inside the try
        // block.
        appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
        appendObjectParamConversions(fn)
        val callArgs = fn.params.joinToString(", ") { appendMethodParam(it) }
        when {
            returnsNullableDataClass -> appendNullableDataClassReturn("obj.${fn.name}($callArgs)", returnDc!!)
            returnDc != null -> appendDataClassReturn("obj.${fn.name}($callArgs)", returnDc)
            returnsCollection -> appendCollectionReturn("obj.${fn.name}($callArgs)", fn.returnType)
            else -> appendReturnStatement("obj.${fn.name}($callArgs)", fn.returnType)
        }
        // Each branch mirrors returnDecl above, so the fallback value emitted in the catch block
        // matches the declared return type.
        val catchType = when {
            returnsNullableDataClass -> KneType.INT
            returnDc != null -> KneType.UNIT
            dcCollection -> KneType.LONG
            returnsCollection -> KneType.INT
            else -> fn.returnType
        }
        appendTryCatchEnd(catchType)
        appendLine("}")
        appendLine()
    }

    // DATA_CLASS params are expanded to flat params, one per leaf field:
    // e.g. "result_start: DATA_CLASS(left,top,right,bottom)" → "result_start_left: Int, result_start_top: Int, result_start_right: Int, result_start_bottom: Int"
    // Nullable DATA_CLASS params also get a _isNull flag first: "result_start_isNull: Int, result_start_left: Int, ..."
    // BYTE_ARRAY params are auto-expanded to pointer + size: "param: CPointer<ByteVar>?, param_size: Int"
    // Collection params (List/Set/Map) are auto-expanded to pointer + size, or to a single handle for DATA_CLASS elements
    private fun buildExpandedParamList(params: List<KneParam>): String = params.flatMap { p ->
        val dc = extractDataClass(p.type)
        when {
            dc != null -> {
                val dcParams = flattenDataClassFields(dc, p.name).map { (name, type) ->
                    when {
                        type == KneType.STRING -> "$name: CPointer<ByteVar>?"
                        type == KneType.BYTE_ARRAY -> "$name: CPointer<ByteVar>?, ${name}_size: Int"
                        type is KneType.LIST || type is KneType.SET || type is KneType.MAP -> "$name: Long"
                        else -> "$name: ${type.nativeBridgeType}"
                    }
                }
                // The _isNull flag comes before the field params, so callers pass it first.
                if (p.type is KneType.NULLABLE) listOf("${p.name}_isNull: Int") + dcParams else dcParams
            }
            p.type == KneType.BYTE_ARRAY -> listOf("${p.name}: CPointer<ByteVar>?", "${p.name}_size: Int")
            isCollection(p.type) -> {
                val coll = unwrapCollection(p.type)
                when (coll) {
                    is KneType.LIST -> if (coll.elementType is KneType.DATA_CLASS) listOf("${p.name}: Long")
                        else listOf("${p.name}: ${KneType.collectionPointerType(coll.elementType)}", "${p.name}_size: Int")
                    is KneType.SET -> if (coll.elementType is KneType.DATA_CLASS) listOf("${p.name}: Long")
                        else listOf("${p.name}: ${KneType.collectionPointerType(coll.elementType)}", "${p.name}_size: Int")
                    is KneType.MAP -> listOf(
                        "${p.name}_keys: ${KneType.collectionPointerType(coll.keyType)}",
                        "${p.name}_values: ${KneType.collectionPointerType(coll.valueType)}",
                        "${p.name}_size: Int",
                    )
                    else -> listOf("${p.name}: ${p.type.nativeBridgeType}")
                }
            }
            else -> listOf("${p.name}: ${p.type.nativeBridgeType}")
        }
    }.joinToString(", ")

    // Builds flat out-pointer param declarations for a DATA_CLASS return, recursively expanding
    // nested DATA_CLASS fields to their leaf fields.
    private fun buildDataClassOutParams(dc: KneType.DATA_CLASS, prefix: String = "out"): String =
        flattenDataClassFields(dc, prefix).joinToString("") { (name, type) ->
            buildDataClassOutParamText(name to type)
        }

    // Generates inline Kotlin constructor call text for reconstructing a flattened DATA_CLASS param
    private fun buildDataClassCtorExpr(dc: KneType.DATA_CLASS, prefix: String): String {
        val args = dc.fields.joinToString(", ") { f -> generateFlatDataClassCtorArgImport(prefix, f) }
        return "${dc.fqName}($args)"
    }

    // Recursively collects (flatParamName, kneType) pairs for all leaf fields of a DATA_CLASS.
    // For STRING fields the type is raw KneType.STRING (callers render as CPointer<ByteVar>?).
    // Nested DATA_CLASS fields recurse with name "$prefix_<fieldName>".
    private fun flattenDataClassFields(dc: KneType.DATA_CLASS, prefix: String): List<Pair<String, KneType>> =
        dc.fields.flatMap { f ->
            val fieldName = "${prefix}_${f.name}"
            // Nested classes add their field name to the prefix, e.g. out, stable, width gives
            // out_stable_width.
            if (f.type is KneType.DATA_CLASS) flattenDataClassFields(f.type, fieldName)
            else listOf(fieldName to f.type)
        }

    // Stores flattened fields of a DATA_CLASS return from an object method:
    // writes each field: strings into buf/len buffers, primitives directly to outXxx!![0]
    // Nested DATA_CLASS fields recurse into suffixed buffer names (e.g. out_stable_width)
    private fun StringBuilder.appendDataClassReturn(expr: String, dc: KneType.DATA_CLASS) {
        appendLine("    val _result = $expr")
        writeDataClassFields("_result", dc, "out")
    }

    // Emits field-write lines for a DATA_CLASS value already held in a Kotlin expression.
    // prefix is the flat-param base name (e.g. "out" or "p_workArea_stable") and recurses
    // for nested DATA_CLASS fields, matching the names buildDataClassOutParams generates.
    private fun StringBuilder.writeDataClassFields(objExpr: String, dc: KneType.DATA_CLASS, prefix: String) {
        for (f in dc.fields) {
            val fieldExpr = "$objExpr.${f.name}"
            // This must build the same names as flattenDataClassFields, or the writes target
            // params that were never declared.
            val outName = "${prefix}_${f.name}"
            when (f.type) {
                // A string field uses two params, the buffer and ${outName}_len.
                KneType.STRING -> appendLine("    _kneWriteCString($fieldExpr, $outName, ${outName}_len)")
                // Booleans cross the bridge as 1 or 0.
                KneType.BOOLEAN -> appendLine("    $outName!![0] = if ($fieldExpr) 1 else 0")
                is KneType.ENUM -> appendLine("    $outName!![0] = $fieldExpr.ordinal")
                is KneType.OBJECT -> appendLine("    $outName!![0] = StableRef.create($fieldExpr).asCPointer().toLong()")
                is KneType.DATA_CLASS -> { writeDataClassFields(fieldExpr, f.type, outName) }
                // Byte arrays and collections are written as StableRef handles in a Long slot.
                KneType.BYTE_ARRAY -> appendLine("    $outName!![0] = StableRef.create($fieldExpr).asCPointer().toLong()")
                is KneType.LIST, is KneType.SET, is KneType.MAP -> appendLine("    $outName!![0] = StableRef.create($fieldExpr).asCPointer().toLong()")
                else -> appendLine("    $outName!![0] = $fieldExpr")
            }
        }
    }

    private fun StringBuilder.appendNullableDataClassReturn(expr: String, dc: KneType.DATA_CLASS) {
        appendLine("    val _result = $expr")
        // On null the out-params are left unwritten and 0 is returned.
        appendLine("    if (_result == null) return 0")
        writeDataClassFields("_result", dc, "out")
        appendLine("    return 1")
    }

    // ── Collection methods ────────────────────────────────────────────────────

    private fun buildCollectionOutParams(type: KneType): String {
        val collection = unwrapCollection(type)
        return when (collection) {
            is KneType.LIST -> {
                // Element lists of data classes are returned as a handle, so they need no
                // out-buffer.
                if (collection.elementType is KneType.DATA_CLASS) ""
                else if (collection.elementType == KneType.STRING) ", outBuf: CPointer<ByteVar>?, outBufLen: Int"
                else ", outBuf: ${KneType.collectionPointerType(collection.elementType)}, outLen: Int"
            }
            is KneType.SET -> {
                if (collection.elementType is KneType.DATA_CLASS) ""
                else if (collection.elementType == KneType.STRING) ", outBuf: CPointer<ByteVar>?, outBufLen: Int"
                else ", outBuf: ${KneType.collectionPointerType(collection.elementType)}, outLen: Int"
            }
            is KneType.MAP -> {
                // A string key buffer has its own byte length. Other key buffers rely on the
                // shared outLen element count.
                val keyParam = if (collection.keyType == KneType.STRING) "outKeys: CPointer<ByteVar>?, outKeysLen: Int"
                    else "outKeys: ${KneType.collectionPointerType(collection.keyType)}"
                val valueParam = if (collection.valueType == KneType.STRING) "outValues: CPointer<ByteVar>?, outValuesLen: Int"
                    else "outValues: ${KneType.collectionPointerType(collection.valueType)}"
                ", $keyParam, $valueParam, outLen: Int"
            }
            else -> ""
        }
    }

    private fun StringBuilder.appendCollectionReturn(expr: String, type: KneType) {
        val isNullable = type is KneType.NULLABLE
        val collection = unwrapCollection(type)
        val elementType = when (collection) {
            is KneType.LIST -> collection.elementType
            is KneType.SET -> collection.elementType
            else -> null
        }

        // DATA_CLASS elements: return a StableRef handle to the Kotlin list
        if (elementType is KneType.DATA_CLASS) {
            appendLine("    val _result = $expr")
            // 0L stands for null, since any live StableRef handle is non-zero.
            if (isNullable) appendLine("    if (_result == null) return 0L")
            // A Set is copied to a List, so the handle always refers to a List.
            val listExpr = if (collection is KneType.SET) "_result.toList()" else "_result"
            appendLine("    return StableRef.create($listExpr).asCPointer().toLong()")
            return
        }

        appendLine("    val _result = $expr")
        // -1 means null. It stays apart from 0 for an empty collection and Int.MIN_VALUE for
        // overflow.
        if (isNullable) appendLine("    if (_result == null) return -1")

        when (collection) {
            is KneType.LIST -> appendCollectionElementsReturn("_result", collection.elementType)
            is KneType.SET -> {
                // A Set has no index access, so it is copied to a List. Element order follows the
                // set's iteration order.
                appendLine("    val _list = _result.toList()")
                appendCollectionElementsReturn("_list", collection.elementType)
            }
            is KneType.MAP -> appendMapReturn(collection)
            else -> appendLine("    return 0")
        }
    }

    private fun StringBuilder.appendCollectionElementsReturn(listExpr: String, elemType: KneType, overflowValue: String? = null) {
        if (elemType == KneType.STRING) {
            // Strings are packed back to back, each ending in a 0 byte. For example ["ab", "c"]
            // needs 3 + 2 = 5 bytes: a, b, 0, c, 0.
            appendLine("    val _encoded = $listExpr.map { it.encodeToByteArray() }")
            // _encoded.sumOf { it.size + 1 } counts the null terminators
            appendLine("    if (_encoded.sumOf { it.size + 1 } > outBufLen) { _kneOverflow.value = $overflowValue; return Int.MIN_VALUE }")
            appendLine("    var _offset = 0")
            appendLine("    for (_bytes in _encoded) {")
            // When outBuf is null nothing is written, but the element count is still returned.
            appendLine("        _bytes.forEachIndexed { i, b -> outBuf?.set(_offset + i, b) }")
            appendLine("        outBuf?.set(_offset + _bytes.size, 0)")
            appendLine("        _offset += _bytes.size + 1")
            appendLine("    }")
            // This returns the number of strings, not the number of bytes used.
            appendLine("    return $listExpr.size")
            return
        }
        // Here outLen counts elements, not bytes. On overflow no element is written.
        appendLine("    if ($listExpr.size > outLen) { _kneOverflow.value = $overflowValue; return Int.MIN_VALUE }")
        val conv = when {
            elemType == KneType.BOOLEAN -> "if ($listExpr[i]) 1 else 0"
            elemType is KneType.ENUM -> "$listExpr[i].ordinal"
            elemType is KneType.OBJECT || elemType == KneType.BYTE_ARRAY -> "StableRef.create($listExpr[i]).asCPointer().toLong()"
            elemType is KneType.LIST || elemType is KneType.SET || elemType is KneType.MAP -> "StableRef.create($listExpr[i] as Any).asCPointer().toLong()"
            else -> "$listExpr[i]"
        }
        // Each element is converted at its own index, so outBuf keeps the list order.
        appendLine("    for (i in $listExpr.indices) outBuf!![i] = $conv")
        appendLine("    return $listExpr.size")
    }

}
