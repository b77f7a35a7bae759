package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneType

internal class NativeBridgeGenerator {
    /**
     * Emits code that turns a native pointer plus `<param>_size` count into `<param>List`, and
     * also `<param>Set` when collType is "Set".
     */
    private fun appendCollectionParamRead(
        out: StringBuilder,
        paramName: String,
        elemType: KneType,
        collType: String,
    ) {
        val ptrName = paramName
        val sizeName = "${paramName}_size"
        val listVar = "${paramName}List"

        when (elemType) {
            KneType.STRING -> {
                // Strings arrive packed back to back, each NUL-terminated.
                out.appendLine("    val $listVar = mutableListOf<String>()")
                out.appendLine("    var _${paramName}Offset = 0")
                out.appendLine("    for (i in 0 until $sizeName) {")
                out.appendLine(
                    "        val _s = ($ptrName!! + _${paramName}Offset)!!.toKString()"
                )
                out.appendLine("        $listVar.add(_s)")
                // The offset advances by the UTF-8 byte length plus one for the NUL, not by
                // character count. For example, "é" is two bytes, so the next string starts at
                // offset 3.
                out.appendLine("        _${paramName}Offset += _s.encodeToByteArray().size + 1")
                out.appendLine("    }")
            }
            // Any nonzero byte counts as true.
            KneType.BOOLEAN ->
                out.appendLine("    val $listVar = List($sizeName) { $ptrName!![it] != 0 }")
            is KneType.ENUM ->
                out.appendLine(
                    "    val $listVar = List($sizeName) { ${elemType.fqName}.entries[$ptrName!![it]] }"
                )
            is KneType.OBJECT, is KneType.INTERFACE -> {
                val fqName = when (elemType) {
                    is KneType.OBJECT -> elemType.fqName
                    is KneType.INTERFACE -> elemType.fqName
                    else -> error("unreachable")
                }
                // Object and interface refs are read without being disposed, so whoever created
                // them keeps them alive.
                out.appendLine(
                    "    val $listVar = List($sizeName) { " +
                        "$ptrName!![it].toCPointer<COpaque>()!!.asStableRef<$fqName>().get() }"
                )
            }
            KneType.BYTE_ARRAY -> {
                out.appendLine("    val $listVar = List($sizeName) {")
                // Each byte array travels as its own stable ref, which is disposed right after
                // reading, so a handle can be read only once.
                out.appendLine("        val _ref = $ptrName!![it].toCPointer<COpaque>()!!.asStableRef<ByteArray>()")
                out.appendLine("        val _ba = _ref.get(); _ref.dispose(); _ba")
                out.appendLine("    }")
            }
            is KneType.LIST, is KneType.SET, is KneType.MAP -> {
                out.appendLine("    val $listVar: List<${elemType.jvmTypeName}> = List($sizeName) {")
                // Nested collections come through as untyped stable refs, so the value is cast
                // back to the declared element type after the ref is disposed.
                out.appendLine("        val _innerRef = $ptrName!![it].toCPointer<COpaque>()!!.asStableRef<Any>()")
                out.appendLine("        val _inner = _innerRef.get(); _innerRef.dispose(); _inner as ${elemType.jvmTypeName}")
                out.appendLine("    }")
            }
            else -> {
                out.appendLine("    val $listVar = List($sizeName) { $ptrName!![it] }")
            }
        }

        // Duplicates collapse here, so the set can be smaller than the native size.
        if (collType == "Set") {
            out.appendLine("    val ${paramName}Set = $listVar.toSet()")
        }
    }

    /**
     * Same decoding as the outer reader, but it emits a bare expression at deeper indentation, so
     * the last emitted line is the value of the enclosing block.
     */
    private fun appendCollectionParamReadInner(
        out: StringBuilder,
        paramName: String,
        elemType: KneType,
        collType: String,
    ) {
        val ptrName = paramName
        val sizeName = "${paramName}_size"

        when (elemType) {
            KneType.STRING -> {
                out.appendLine("        val _${paramName}Tmp = mutableListOf<String>()")
                out.appendLine("        var _${paramName}Offset = 0")
                out.appendLine("        for (i in 0 until $sizeName) {")
                out.appendLine(
                    "            val _s = ($ptrName!! + _${paramName}Offset)!!.toKString()"
                )
                out.appendLine("            _${paramName}Tmp.add(_s)")
                out.appendLine("            _${paramName}Offset += _s.encodeToByteArray().size + 1")
                out.appendLine("        }")
                out.appendLine("        _${paramName}Tmp")
            }
            KneType.BOOLEAN ->
                out.appendLine("        List($sizeName) { $ptrName!![it] != 0 }")
            is KneType.ENUM ->
                out.appendLine(
                    "        List($sizeName) { ${elemType.fqName}.entries[$ptrName!![it]] }"
                )
            is KneType.OBJECT -> {
                out.appendLine(
                    "        List($sizeName) { " +
                        "$ptrName!![it].toCPointer<COpaque>()!!.asStableRef<${elemType.fqName}>().get() }"
                )
            }
            is KneType.INTERFACE -> {
                out.appendLine(
                    "        List($sizeName) { " +
                        "$ptrName!![it].toCPointer<COpaque>()!!.asStableRef<${elemType.fqName}>().get() }"
                )
            }
            else ->
                out.appendLine("        List($sizeName) { $ptrName!![it] }")
        }
    }

    /**
     * Emits the map read and then yields `<param>Map` as the block's value.
     */
    private fun appendMapParamReadInner(
        out: StringBuilder,
        paramName: String,
        type: KneType.MAP,
    ) {
        appendMapParamRead(out, paramName, type)
        out.appendLine("        ${paramName}Map")
    }

    private fun appendMapParamRead(
        out: StringBuilder,
        paramName: String,
        type: KneType.MAP,
    ) {
        val sizeName = "${paramName}_size"

        if (type.keyType == KneType.STRING) {
            out.appendLine("    val _${paramName}Keys = mutableListOf<String>()")
            out.appendLine("    var _${paramName}KeysOff = 0")
            out.appendLine("    for (i in 0 until $sizeName) {")
            out.appendLine(
                "        val _s = (${paramName}_keys!! + _${paramName}KeysOff)!!.toKString()"
            )
            out.appendLine("        _${paramName}Keys.add(_s)")
            out.appendLine("        _${paramName}KeysOff += _s.encodeToByteArray().size + 1")
            out.appendLine("    }")
        } else {
            out.appendLine(
                "    val _${paramName}Keys = List($sizeName) { ${
                    buildCollectionElementRead("${paramName}_keys", type.keyType, "it")
                } }"
            )
        }

        if (type.valueType == KneType.STRING) {
            out.appendLine("    val _${paramName}Values = mutableListOf<String>()")
            out.appendLine("    var _${paramName}ValuesOff = 0")
            out.appendLine("    for (i in 0 until $sizeName) {")
            out.appendLine(
                "        val _s = (${paramName}_values!! + _${paramName}ValuesOff)!!.toKString()"
            )
            out.appendLine("        _${paramName}Values.add(_s)")
            out.appendLine("        _${paramName}ValuesOff += _s.encodeToByteArray().size + 1")
            out.appendLine("    }")
        } else {
            out.appendLine(
                "    val _${paramName}Values = List($sizeName) { ${
                    buildCollectionElementRead("${paramName}_values", type.valueType, "it")
                } }"
            )
        }

        // Keys and values share one size. With duplicate keys, the later value wins.
        out.appendLine("    val ${paramName}Map = _${paramName}Keys.zip(_${paramName}Values).toMap()")
    }

    /**
     * STRING is not handled here, because callers decode packed strings before falling back to
     * this.
     */
    private fun buildCollectionElementRead(
        ptrName: String,
        elemType: KneType,
        indexExpr: String,
    ): String = when (elemType) {
        KneType.BOOLEAN -> "$ptrName!![$indexExpr] != 0"
        is KneType.ENUM -> "${elemType.fqName}.entries[$ptrName!![$indexExpr]]"
        is KneType.OBJECT ->
            "$ptrName!![$indexExpr].toCPointer<COpaque>()!!.asStableRef<${elemType.fqName}>().get()"
        else -> "$ptrName!![$indexExpr]"
    }
}
