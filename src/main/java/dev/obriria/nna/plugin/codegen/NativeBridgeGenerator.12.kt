package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneModule
import dev.obriria.nna.plugin.ir.KneType

// Gathers the collection types used by suspend, flow, property and data-class signatures,
// and writes the native wrapper bridges for them.
class NativeBridgeGenerator {

    // ── Collection type collection for wrap bridges ──────────────────────

    /** Collects the LIST/SET/MAP types used by suspend functions of all classes, companions and top-level functions. */

    private fun collectSuspendCollectionTypes(module: KneModule): Set<KneType> {
        val types = mutableSetOf<KneType>()
        for (cls in module.classes) {
            for (fn in cls.methods) collectSuspendCollectionTypesScan(types, fn)
            for (fn in cls.companionMethods) collectSuspendCollectionTypesScan(types, fn)
        }
        for (fn in module.functions) collectSuspendCollectionTypesScan(types, fn)
        return types
    }


    /** Collects Flow element collection types (LIST/SET/MAP) from function return types. */

    private fun collectFlowCollectionTypes(module: KneModule): Set<KneType> {
        val types = mutableSetOf<KneType>()
        for (cls in module.classes) {
            for (fn in cls.methods) collectFlowCollectionTypesScan(types, fn.returnType)
            for (fn in cls.companionMethods) collectFlowCollectionTypesScan(types, fn.returnType)
        }
        for (fn in module.functions) collectFlowCollectionTypesScan(types, fn.returnType)
        return types
    }


    /** Collects property types that are collections (LIST/SET/MAP), unwrapping NULLABLE to find the inner collection type. */

    private fun collectPropertyCollectionTypes(module: KneModule): Set<KneType> {
        val types = mutableSetOf<KneType>()
        for (cls in module.classes) {
            for (prop in cls.properties) {
                // Only one NULLABLE layer is removed; any other type is skipped.
                val t = if (prop.type is KneType.NULLABLE) (prop.type as KneType.NULLABLE).inner else prop.type
                if (t is KneType.LIST || t is KneType.SET || t is KneType.MAP) types.add(t)
            }
        }
        return types
    }

    /** Collects LIST/SET/MAP types found via the module's data classes and the params and return types of all functions. */

    private fun collectDcFieldCollectionTypes(module: KneModule): Set<KneType> {
        val types = mutableSetOf<KneType>()
        // Each data class is wrapped as a DATA_CLASS type so the same type scan can walk its
        // fields.
        for (dc in module.dataClasses) collectDcFieldCollectionTypesScanDc(types, KneType.DATA_CLASS(dc.fqName, dc.simpleName, dc.fields))
        for (cls in module.classes) {
            for (fn in cls.methods) {
                for (p in fn.params) collectDcFieldCollectionTypesScanType(types, p.type)
                collectDcFieldCollectionTypesScanType(types, fn.returnType)
            }
            for (fn in cls.companionMethods) {
                for (p in fn.params) collectDcFieldCollectionTypesScanType(types, p.type)
                collectDcFieldCollectionTypesScanType(types, fn.returnType)
            }
        }
        for (fn in module.functions) {
            for (p in fn.params) collectDcFieldCollectionTypesScanType(types, p.type)
            collectDcFieldCollectionTypesScanType(types, fn.returnType)
        }
        return types
    }

    /** Appends wrapColl and wrapMap C-bridge stubs needed by data class fields. */

    private fun appendDcFieldCollectionWrapBridges(sb: StringBuilder, prefix: String, types: Set<KneType>) {
        // The sets collapse repeats: List<Int> and Set<Int> both map to "Int" and get one shared
        // wrapCollInt bridge. Map bridges are likewise emitted once per key/value pair.
        val collKeys = mutableSetOf<String>()
        val mapCombos = mutableSetOf<Pair<String, String>>()

        for (t in types) {
            when (t) {
                is KneType.LIST -> {
                    // Skip if list elements are data classes
                    if (t.elementType !is KneType.DATA_CLASS) collKeys.add(suspendCollElemKey(t.elementType))
                }
                is KneType.SET -> {
                    if (t.elementType !is KneType.DATA_CLASS) collKeys.add(suspendCollElemKey(t.elementType))
                }
                is KneType.MAP -> mapCombos.add(suspendCollElemKey(t.keyType) to suspendCollElemKey(t.valueType))
                else -> {}
            }
        }

        for (key in collKeys) appendWrapCollBridgeForKey(sb, prefix, key)
        for ((keyKey, valKey) in mapCombos) appendWrapMapBridge(sb, prefix, keyKey, valKey)
    }

    private fun appendWrapCollBridgeForKey(sb: StringBuilder, prefix: String, key: String) {
        // With prefix "lib" and key "Int" this becomes lib_kne_wrapCollInt. The key is also the
        // symbol suffix, so each key must be emitted once.
        val symbolName = "${prefix}_kne_wrapColl${key}"

        // Keys with their own buffer layout are written and return early. Every other key falls
        // through to the flat primitive bridge below.
        when (key) {
            "String" -> {
                sb.appendLine("""@CName("$symbolName")""")
                sb.appendLine("""fun `$symbolName`(buf: CPointer<ByteVar>?, count: Int): Long {""")
                sb.appendLine("""    val _list = mutableListOf<String>()""")
                sb.appendLine("""    var _offset = 0""")
                // With count 0 the loop body never runs, so a null buf is never dereferenced.
                sb.appendLine("""    for (i in 0 until count) {""")
                // Strings arrive packed back to back, each NUL-terminated, so the offset moves by
                // the UTF-8 byte length plus one. For "ab" then "é", the second string starts at 3
                // and the next one at 6.
                sb.appendLine("""        val _s = (buf!! + _offset)!!.toKString()""")
                sb.appendLine("""        _list.add(_s)""")
                sb.appendLine("""        _offset += _s.encodeToByteArray().size + 1""")
                sb.appendLine("""    }""")
                // The result is a stable ref address carried as Long. It keeps the list alive
                // until the receiving side disposes it.
                sb.appendLine("""    return StableRef.create(_list as Any).asCPointer().toLong()""")
                sb.appendLine("""}""")
                sb.appendLine()
                return
            }
            "ObjHandle" -> {
                sb.appendLine("""@CName("$symbolName")""")
                sb.appendLine("""fun `$symbolName`(buf: CPointer<LongVar>?, count: Int): Long {""")
                // Object handles are only read, never disposed, so the caller's stable refs stay
                // valid after wrapping.
                sb.appendLine("""    val _list = List(count) { buf!![it].toCPointer<COpaque>()!!.asStableRef<Any>().get() }""")
                sb.appendLine("""    return StableRef.create(_list as Any).asCPointer().toLong()""")
                sb.appendLine("""}""")
                sb.appendLine()
                return
            }
            "ByteArray" -> {
                sb.appendLine("""@CName("$symbolName")""")
                sb.appendLine("""fun `$symbolName`(buf: CPointer<ByteVar>?, size: Int): Long {""")
                // Here the second argument is a byte count, and the result is the ByteArray itself
                // rather than a list.
                sb.appendLine("""    val _ba = ByteArray(size) { buf!![it] }""")
                sb.appendLine("""    return StableRef.create(_ba).asCPointer().toLong()""")
                sb.appendLine("""}""")
                sb.appendLine()
                return
            }
            "NestedColl" -> {
                sb.appendLine("""@CName("$symbolName")""")
                sb.appendLine("""fun `$symbolName`(buf: CPointer<LongVar>?, count: Int): Long {""")
                sb.appendLine("""    val _list = List(count) {""")
                sb.appendLine("""        val _ref = buf!![it].toCPointer<COpaque>()!!.asStableRef<Any>()""")
                // Each inner collection comes in as its own stable ref. It is unwrapped and
                // disposed here, so the outer list takes ownership and the caller must not dispose
                // those refs again.
                sb.appendLine("""        val _inner = _ref.get(); _ref.dispose(); _inner""")
                sb.appendLine("""    }""")
                sb.appendLine("""    return StableRef.create(_list as Any).asCPointer().toLong()""")
                sb.appendLine("""}""")
                sb.appendLine()
                return
            }
        }

        // Int, Short, Byte, Boolean, Enum and any unmatched key share an IntVar buffer. readExpr
        // narrows or converts each slot afterwards.
        val nativeType = when (key) {
            "Long" -> "LongVar"
            "Float" -> "FloatVar"
            "Double" -> "DoubleVar"
            else -> "IntVar"
        }
        val readExpr = when (key) {
            "Boolean" -> "buf!![it] != 0"
            "Short" -> "buf!![it].toShort()"
            "Byte" -> "buf!![it].toByte()"
            "Enum" -> "buf!![it]"
            else -> "buf!![it]"
        }
        sb.appendLine("""@CName("$symbolName")""")
        sb.appendLine("""fun `$symbolName`(buf: CPointer<$nativeType>?, count: Int): Long {""")
        sb.appendLine("""    val _list = List(count) { $readExpr }""")
        sb.appendLine("""    return StableRef.create(_list as Any).asCPointer().toLong()""")
        sb.appendLine("""}""")
        sb.appendLine()
    }

    private fun appendWrapMapBridge(sb: StringBuilder, prefix: String, keyKey: String, valKey: String) {
        // With keys "String" and "Int" this becomes lib_kne_wrapMapStringInt.
        val symbolName = "${prefix}_kne_wrapMap${keyKey}${valKey}"
        val keyNativeType = when {
            keyKey == "String" -> "ByteVar"
            else -> "IntVar"
        }
        val valNativeType = when {
            valKey == "String" -> "ByteVar"
            valKey == "Long" -> "LongVar"
            valKey == "Float" -> "FloatVar"
            valKey == "Double" -> "DoubleVar"
            else -> "IntVar"
        }
        val keyParamStr = if (keyKey == "String") "keyBuf: CPointer<ByteVar>?, keyCount: Int" else "keyBuf: CPointer<$keyNativeType>?, count: Int"
        val valParamStr = if (valKey == "String") "valBuf: CPointer<ByteVar>?, valCount: Int" else "valBuf: CPointer<$valNativeType>?, valCount: Int"

        sb.appendLine("""@CName("$symbolName")""")
        sb.appendLine("""fun `$symbolName`($keyParamStr, $valParamStr): Long {""")

        // Deserialize keys
        if (keyKey == "String") {
            sb.appendLine("""    val _keys = mutableListOf<String>()""")
            sb.appendLine("""    var _kOff = 0""")
            sb.appendLine("""    for (i in 0 until keyCount) { val _s = (keyBuf!! + _kOff)!!.toKString(); _keys.add(_s); _kOff += _s.encodeToByteArray().size + 1 }""")
        } else {
            sb.appendLine("""    val _keys = List(count) { keyBuf!![it] }""")
        }

        // Deserialize values
        if (valKey == "String") {
            sb.appendLine("""    val _vals = mutableListOf<String>()""")
            sb.appendLine("""    var _vOff = 0""")
            sb.appendLine("""    for (i in 0 until valCount) { val _s = (valBuf!! + _vOff)!!.toKString(); _vals.add(_s); _vOff += _s.encodeToByteArray().size + 1 }""")
        } else {
            // The buffer is already typed by valNativeType, so every branch reads the slot
            // unchanged.
            val readExpr = when (valKey) {
                "Long" -> "valBuf!![it]"
                "Float" -> "valBuf!![it]"
                "Double" -> "valBuf!![it]"
                else -> "valBuf!![it]"
            }
            sb.appendLine("""    val _vals = List(valCount) { $readExpr }""")
        }

        // zip stops at the shorter list, and toMap keeps the last value for a repeated key.
        sb.appendLine("""    return StableRef.create(_keys.zip(_vals).toMap() as Any).asCPointer().toLong()""")
        sb.appendLine("""}""")
        sb.appendLine()
    }

    /**
     * Any type not listed falls back to "Int", and so to the IntVar bridge.
     */
    private fun suspendCollElemKey(t: KneType): String = when {
        t == KneType.INT -> "Int"
        t == KneType.LONG -> "Long"
        t == KneType.DOUBLE -> "Double"
        t == KneType.FLOAT -> "Float"
        t == KneType.SHORT -> "Short"
        t == KneType.BYTE -> "Byte"
        t == KneType.BOOLEAN -> "Boolean"
        t == KneType.STRING -> "String"
        t is KneType.ENUM -> "Enum"
        t is KneType.OBJECT -> "ObjHandle"
        t == KneType.BYTE_ARRAY -> "ByteArray"
        // Any nested collection shares a single key regardless of its element types, because its
        // elements are passed as stable refs.
        t is KneType.LIST || t is KneType.SET || t is KneType.MAP -> "NestedColl"
        else -> "Int"
    }

}
