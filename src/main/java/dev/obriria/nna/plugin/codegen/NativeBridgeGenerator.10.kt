package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneType

internal object NativeBridgeGenerator {

    private fun appendCollectionReturnFromPackedBuffer(
        sb: StringBuilder,
        elemType: KneType,
        isSet: Boolean
    ) {
        // Every packed return buffer starts with an 8-byte header, so element data begins at
        // offset 8.
        val headerSize = 8
        val varType = KneType.collectionElementVarType(elemType)
        if (elemType == KneType.STRING) {
            sb.appendLine("        val _list = mutableListOf<String>()")
            sb.appendLine("        var _sOff = $headerSize")
            sb.appendLine("        for (i in 0 until _count) {")
            // Strings are stored back to back, each ending in a zero byte, so each one is read
            // from the running offset up to its terminator.
            sb.appendLine("            val _s = (_retPtr + _sOff)!!.toKString()")
            sb.appendLine("            _list.add(_s)")
            // The offset advances by the UTF-8 byte length plus the terminator, not by the
            // character count. For example, "né" takes 3 bytes plus 1, so the next string starts 4
            // bytes later.
            sb.appendLine("            _sOff += _s.encodeToByteArray().size + 1")
            sb.appendLine("        }")
        } else if (elemType == KneType.BOOLEAN) {
            sb.appendLine("        val _dataPtr = (_retPtr + $headerSize)!!.reinterpret<IntVar>()")
            // Booleans travel as 4-byte ints, and any nonzero value reads as true.
            sb.appendLine("        val _list = List(_count) { _dataPtr[it] != 0 }")
        } else if (elemType is KneType.ENUM) {
            sb.appendLine("        val _dataPtr = (_retPtr + $headerSize)!!.reinterpret<IntVar>()")
            // Enums travel as their ordinal. An ordinal outside entries throws when the list is
            // built.
            sb.appendLine("        val _list = List(_count) { ${elemType.fqName}.entries[_dataPtr[it]] }")
        } else {
            sb.appendLine("        val _dataPtr = (_retPtr + $headerSize)!!.reinterpret<$varType>()")
            sb.appendLine("        val _list = List(_count) { _dataPtr[it] }")
        }
        if (isSet) {
            // Duplicate elements collapse here, so the set can be smaller than _count.
            sb.appendLine("        _list.toSet()")
        } else {
            sb.appendLine("        _list")
        }
    }

    private fun appendMapReturnFromPackedBuffer(sb: StringBuilder, mapType: KneType.MAP) {
        val headerSize = 8
        // A size of 0 marks variable-length string data, whose end is only known after reading it.
        val kSize = if (mapType.keyType == KneType.STRING) 0 else fieldSize(mapType.keyType)
        val vSize = if (mapType.valueType == KneType.STRING) 0 else fieldSize(mapType.valueType)
        // Keys and values share one _count, so the buffer holds _count keys followed by _count
        // values.
        appendReadPackedArrayFromBuffer(sb, "_keys", mapType.keyType, headerSize.toString())
        // Values follow the keys; after variable-length string keys the offset is aligned to the value size.
        val valOffset = if (kSize > 0) {
            "$headerSize + _count * $kSize"
        } else if (vSize > 1) {
            "(_keysEndOff + ${vSize - 1}) / $vSize * $vSize"
        } else {
            "_keysEndOff"
        }
        // Example: with 3 Int keys, values start at 8 + 3 * 4 = 20. With string keys ending at 13
        // and Long values, they start at (13 + 7) / 8 * 8 = 16.
        appendReadPackedArrayFromBuffer(sb, "_values", mapType.valueType, valOffset)
        // If keys repeat, the later value wins.
        sb.appendLine("        _keys.zip(_values).toMap()")
    }

    private fun appendReadPackedArrayFromBuffer(
        sb: StringBuilder,
        varName: String,
        elemType: KneType,
        startOffset: String
    ) {
        if (elemType == KneType.STRING) {
            sb.appendLine("        val $varName = mutableListOf<String>()")
            sb.appendLine("        var ${varName}Off = $startOffset")
            sb.appendLine("        for (i in 0 until _count) {")
            sb.appendLine("            val _s = (_retPtr + ${varName}Off)!!.toKString()")
            sb.appendLine("            $varName.add(_s)")
            sb.appendLine("            ${varName}Off += _s.encodeToByteArray().size + 1")
            sb.appendLine("        }")
            // Exposed so a following values array can start right after the string keys.
            sb.appendLine("        val ${varName}EndOff = ${varName}Off")
        } else if (elemType == KneType.BOOLEAN) {
            sb.appendLine("        val ${varName}Ptr = (_retPtr + $startOffset)!!.reinterpret<IntVar>()")
            sb.appendLine("        val $varName = List(_count) { ${varName}Ptr[it] != 0 }")
        } else if (elemType is KneType.ENUM) {
            sb.appendLine("        val ${varName}Ptr = (_retPtr + $startOffset)!!.reinterpret<IntVar>()")
            sb.appendLine("        val $varName = List(_count) { ${elemType.fqName}.entries[${varName}Ptr[it]] }")
        } else {
            val varType = KneType.collectionElementVarType(elemType)
            sb.appendLine("        val ${varName}Ptr = (_retPtr + $startOffset)!!.reinterpret<$varType>()")
            sb.appendLine("        val $varName = List(_count) { ${varName}Ptr[it] }")
        }
    }

    private fun fieldSize(type: KneType): Int = when (type) {
        KneType.INT, KneType.FLOAT, KneType.BOOLEAN -> 4
        KneType.LONG, KneType.DOUBLE -> 8
        KneType.BYTE -> 1
        KneType.SHORT -> 2
        is KneType.ENUM -> 4
        else -> 8
    }

    private fun appendCollectionArrayAlloc(
        sb: StringBuilder,
        idx: Int,
        elemType: KneType,
        srcExpr: String,
        prefix: String
    ) {
        val bufName = "_${prefix}Buf$idx"
        val varType = KneType.collectionElementVarType(elemType)
        if (elemType == KneType.STRING) {
            // Each string needs its UTF-8 bytes plus a zero terminator. At least one byte is
            // allocated, so an empty collection still gets a buffer.
            sb.appendLine("        val $bufName = allocArray<ByteVar>($srcExpr.sumOf { it.encodeToByteArray().size + 1 }.coerceAtLeast(1))")
            sb.appendLine("        var _${prefix}Off$idx = 0")
            sb.appendLine("        for (_s in $srcExpr) { val _b = _s.encodeToByteArray(); _b.forEachIndexed { j, b -> $bufName[_${prefix}Off$idx + j] = b }; $bufName[_${prefix}Off$idx + _b.size] = 0; _${prefix}Off$idx += _b.size + 1 }")
        } else if (elemType == KneType.BOOLEAN) {
            sb.appendLine("        val $bufName = allocArray<IntVar>($srcExpr.size)")
            // Booleans are widened to ints, 1 or 0, to match the packed layout read back on
            // return.
            sb.appendLine("        $srcExpr.forEachIndexed { j, v -> $bufName[j] = if (v) 1 else 0 }")
        } else if (elemType is KneType.ENUM) {
            sb.appendLine("        val $bufName = allocArray<IntVar>($srcExpr.size)")
            sb.appendLine("        $srcExpr.forEachIndexed { j, v -> $bufName[j] = v.ordinal }")
        } else {
            sb.appendLine("        val $bufName = allocArray<$varType>($srcExpr.size)")
            sb.appendLine("        $srcExpr.forEachIndexed { j, v -> $bufName[j] = v }")
        }
    }

    private fun expandCFuncParamTypes(type: KneType): List<String> = when {
        type == KneType.BYTE_ARRAY -> listOf("CPointer<ByteVar>?", "Int")
        // A data class is flattened into one C parameter per field.
        type is KneType.DATA_CLASS -> type.fields.map { cFunctionParamType(it.type) }
        type is KneType.LIST -> listOf(KneType.collectionPointerType(type.elementType).replace("?", "") + "?", "Int")
        type is KneType.SET -> listOf(KneType.collectionPointerType(type.elementType).replace("?", "") + "?", "Int")
        // A map passes a key pointer, a value pointer and one shared count.
        type is KneType.MAP -> listOf(KneType.collectionPointerType(type.keyType).replace("?", "") + "?", KneType.collectionPointerType(type.valueType).replace("?", "") + "?", "Int")
        else -> listOf(cFunctionParamType(type))
    }

    private fun cFunctionParamType(type: KneType): String = when (type) {
        KneType.INT -> "Int"
        KneType.LONG -> "Long"
        KneType.DOUBLE -> "Double"
        KneType.FLOAT -> "Float"
        KneType.BOOLEAN -> "Int"
        KneType.BYTE -> "Byte"
        KneType.SHORT -> "Short"
        KneType.STRING -> "CPointer<ByteVar>?"
        is KneType.OBJECT -> "Long"
        is KneType.ENUM -> "Int"
        else -> "Int"
    }

    private fun cFunctionReturnType(type: KneType): String = when (type) {
        KneType.UNIT -> "Unit"
        KneType.BOOLEAN -> "Int"
        KneType.STRING, KneType.BYTE_ARRAY -> "CPointer<ByteVar>?"
        is KneType.OBJECT -> "Long"
        is KneType.ENUM -> "Int"
        is KneType.DATA_CLASS -> "CPointer<ByteVar>?"
        is KneType.LIST, is KneType.SET, is KneType.MAP -> "CPointer<ByteVar>?"
        else -> cFunctionParamType(type)
    }

    private fun appendReturnStatement(sb: StringBuilder, expr: String, type: KneType) {
        when {
            type == KneType.BYTE_ARRAY -> appendByteArrayReturn(sb, expr)
            type == KneType.STRING -> appendStringReturn(sb, expr)
            type == KneType.UNIT -> sb.appendLine("    $expr")
            type == KneType.BOOLEAN -> sb.appendLine("    return if ($expr) 1 else 0")
            // The object is handed over as a StableRef address. It stays pinned until that
            // reference is disposed.
            type is KneType.OBJECT || type is KneType.INTERFACE -> sb.appendLine("    return StableRef.create($expr).asCPointer().toLong()")
            type is KneType.ENUM -> sb.appendLine("    return ($expr).ordinal")
            type is KneType.FUNCTION -> sb.appendLine("    return StableRef.create($expr).asCPointer().toLong()")
            type is KneType.NULLABLE -> appendNullableReturn(sb, expr, type)
            else -> sb.appendLine("    return $expr")
        }
    }

    private fun appendNullableReturn(sb: StringBuilder, expr: String, type: KneType.NULLABLE) {
        sb.appendLine("    val _result = $expr")
        when (type.inner) {
            KneType.STRING -> {
                sb.appendLine("    if (_result == null) return -1")
                sb.appendLine("    val bytes = _result.encodeToByteArray()")
                // The full string is kept in _kneOverflow whenever it does not fit together with
                // its terminator.
                sb.appendLine("    if (bytes.size >= outLen) _kneOverflow.value = _result")
                // At most outLen - 1 bytes are copied, leaving room for the zero byte.
                sb.appendLine("    val writeLen = minOf(bytes.size, outLen - 1)")
                sb.appendLine("    bytes.forEachIndexed { i, b -> if (i < writeLen) outBuf?.set(i, b) }")
                sb.appendLine("    outBuf?.set(writeLen, 0)")
                // This returns the full byte length, not the number written, so a result of outLen
                // or more means the copy was truncated. Null returns -1.
                sb.appendLine("    return bytes.size")
            }
            KneType.BOOLEAN -> sb.appendLine("    return if (_result == null) -1 else if (_result) 1 else 0")
            // Widening to Long lets Long.MIN_VALUE mark null without colliding with any Int value.
            KneType.INT -> sb.appendLine("    return _result?.toLong() ?: Long.MIN_VALUE")
            KneType.LONG -> sb.appendLine("    return _result ?: Long.MIN_VALUE")
            // Short and Byte widen to Int, so Int.MIN_VALUE lies outside their range and can mark
            // null.
            KneType.SHORT -> sb.appendLine("    return _result?.toInt() ?: Int.MIN_VALUE")
            KneType.BYTE -> sb.appendLine("    return _result?.toInt() ?: Int.MIN_VALUE")
            // Float raw bits fit in 32 bits, so Long.MIN_VALUE never equals a real value here.
            KneType.FLOAT -> sb.appendLine("    return _result?.toRawBits()?.toLong() ?: Long.MIN_VALUE")
            KneType.DOUBLE -> sb.appendLine("    return _result?.toRawBits() ?: Long.MIN_VALUE")
            is KneType.OBJECT, is KneType.INTERFACE -> sb.appendLine("    return if (_result != null) StableRef.create(_result).asCPointer().toLong() else 0L")
            is KneType.ENUM -> sb.appendLine("    return _result?.ordinal ?: -1")
            KneType.UNIT -> sb.appendLine("    _result")
            else -> sb.appendLine("    return _result")
        }
    }

}
