package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneModule
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {

    private fun appendSetterBody(sb: StringBuilder, target: String, type: KneType) {
        when {
            type == KneType.STRING ->
                sb.appendLine("    $target = value?.toKString() ?: \"\"")
            type == KneType.BOOLEAN ->
                sb.appendLine("    $target = value != 0")
            type is KneType.ENUM ->
                sb.appendLine("    $target = ${type.fqName}.entries[value]")
            type is KneType.OBJECT ->
                sb.appendLine("    $target = value.toCPointer<COpaque>()!!.asStableRef<${type.fqName}>().get()")
            type is KneType.INTERFACE ->
                sb.appendLine("    $target = value.toCPointer<COpaque>()!!.asStableRef<${type.fqName}>().get()")
            type is KneType.NULLABLE -> appendNullableSetterBody(sb, target, type)
            else ->
                sb.appendLine("    $target = value")
        }
    }

    private fun appendNullableSetterBody(sb: StringBuilder, target: String, type: KneType.NULLABLE) {
        val inner = type.inner
        when {
            inner == KneType.STRING ->
                sb.appendLine("    $target = value?.toKString()")
            inner == KneType.BOOLEAN ->
                sb.appendLine("    $target = if (value >= 0) (value != 0) else null")
            inner == KneType.INT ->
                sb.appendLine("    $target = if (value != Long.MIN_VALUE) value.toInt() else null")
            inner == KneType.LONG ->
                sb.appendLine("    $target = if (value != Long.MIN_VALUE) value else null")
            inner == KneType.SHORT ->
                sb.appendLine("    $target = if (value != Int.MIN_VALUE) value.toShort() else null")
            inner == KneType.BYTE ->
                sb.appendLine("    $target = if (value != Int.MIN_VALUE) value.toByte() else null")
            inner == KneType.FLOAT ->
                sb.appendLine("    $target = if (value != Long.MIN_VALUE) Float.fromBits(value.toInt()) else null")
            inner == KneType.DOUBLE ->
                sb.appendLine("    $target = if (value != Long.MIN_VALUE) Double.fromBits(value) else null")
            inner is KneType.OBJECT ->
                sb.appendLine("    $target = if (value != 0L) value.toCPointer<COpaque>()!!.asStableRef<${inner.fqName}>().get() else null")
            inner is KneType.ENUM ->
                sb.appendLine("    $target = if (value >= 0) ${inner.fqName}.entries[value] else null")
            else ->
                sb.appendLine("    $target = value")
        }
    }

    private fun appendStringReturn(sb: StringBuilder, expr: String) {
        sb.appendLine("    val result = $expr")
        sb.appendLine("    val bytes = result.encodeToByteArray()")
        // The bridge returns the full encoded length, so the caller can tell it was cut short when
        // the result is at least outLen, and the whole string is kept in _kneOverflow for it. For
        // example, outLen 8 and an 11-byte result copies 7 bytes, puts a NUL at index 7 and
        // returns 11.
        sb.appendLine("    if (bytes.size >= outLen) _kneOverflow.value = result")
        // One byte is held back for the NUL terminator, so at most outLen - 1 bytes of text are
        // copied.
        sb.appendLine("    val writeLen = minOf(bytes.size, outLen - 1)")
        sb.appendLine("    bytes.forEachIndexed { i, b -> if (i < writeLen) outBuf?.set(i, b) }")
        sb.appendLine("    outBuf?.set(writeLen, 0)")
        sb.appendLine("    return bytes.size")
    }

    private fun appendByteArrayReturn(sb: StringBuilder, expr: String) {
        sb.appendLine("    val result = $expr")
        sb.appendLine("    if (result.size >= outLen) _kneOverflow.value = result")
        // Byte arrays carry no terminator, so up to the full outLen bytes are copied and the
        // returned size is the only length the caller gets.
        sb.appendLine("    val writeLen = minOf(result.size, outLen)")
        sb.appendLine("    result.forEachIndexed { i, b -> if (i < writeLen) outBuf?.set(i, b) }")
        sb.appendLine("    return result.size")
    }

    // Data class list / Flow bridges

    private fun collectDcListTypes(module: KneModule): Set<KneType.DATA_CLASS> {
        val result = mutableSetOf<KneType.DATA_CLASS>()
        fun scan(type: KneType) {
            when (type) {
                is KneType.LIST -> if (type.element is KneType.DATA_CLASS) result.add(type.element)
                else -> {}
            }
        }
        module.classes.forEach { cls ->
            cls.methods.forEach { fn -> fn.params.forEach { scan(it.type) }; scan(fn.returnType) }
            cls.companionMethods.forEach { fn -> fn.params.forEach { scan(it.type) }; scan(fn.returnType) }
        }
        module.functions.forEach { fn -> fn.params.forEach { scan(it.type) }; scan(fn.returnType) }
        return result
    }

    private fun collectFlowDcTypes(module: KneModule): Set<KneType.DATA_CLASS> {
        val result = mutableSetOf<KneType.DATA_CLASS>()
        fun scan(type: KneType) {
            when (type) {
                is KneType.FLOW -> if (type.element is KneType.DATA_CLASS) {
                    result.add(type.element)
                } else if (type.element is KneType.LIST && (type.element as KneType.LIST).element is KneType.DATA_CLASS) {
                    result.add((type.element as KneType.LIST).element as KneType.DATA_CLASS)
                }
                else -> {}
            }
        }
        module.classes.forEach { cls ->
            cls.methods.forEach { fn -> scan(fn.returnType) }
            cls.companionMethods.forEach { fn -> scan(fn.returnType) }
        }
        module.functions.forEach { fn -> scan(fn.returnType) }
        return result
    }

    private fun appendFlowDcBridges(sb: StringBuilder, dc: KneType.DATA_CLASS, prefix: String) {
        val n = dc.simpleName
        val fq = dc.fqName
        val outParams = buildDataClassOutParams(dc, "out")
        sb.appendLine("@CName(\"${prefix}_flowdc_${n}_read\")")
        sb.appendLine("fun `${prefix}_flowdc_${n}_read`(handle: Long$outParams) {")
        sb.appendLine("    val _item = handle.toCPointer<COpaque>()!!.asStableRef<$fq>().get()")
        writeDataClassFields(sb, "_item", dc, "out")
        // The ref is disposed after one read, so each flow item handle is single-use. Reading it
        // again is invalid.
        sb.appendLine("    handle.toCPointer<COpaque>()!!.asStableRef<$fq>().dispose()")
        sb.appendLine("}")
        sb.appendLine()
    }

    private fun appendListDcBridges(sb: StringBuilder, dc: KneType.DATA_CLASS, prefix: String) {
        val n = dc.simpleName
        val fq = dc.fqName

        // size
        sb.appendLine("@CName(\"${prefix}_list_${n}_size\")")
        sb.appendLine("fun `${prefix}_list_${n}_size`(handle: Long): Int {")
        sb.appendLine("    return handle.toCPointer<COpaque>()!!.asStableRef<List<$fq>>().get().size")
        sb.appendLine("}")
        sb.appendLine()

        // get by index, writing the item's fields to out params
        val outParams = buildDataClassOutParams(dc, "out")
        sb.appendLine("@CName(\"${prefix}_list_${n}_get\")")
        sb.appendLine("fun `${prefix}_list_${n}_get`(handle: Long, index: Int$outParams) {")
        // Get leaves the list ref alive, so the caller must still call dispose once it is done.
        sb.appendLine("    val _item = handle.toCPointer<COpaque>()!!.asStableRef<List<$fq>>().get()[index]")
        writeDataClassFields(sb, "_item", dc, "out")
        sb.appendLine("}")
        sb.appendLine()

        // dispose
        sb.appendLine("@CName(\"${prefix}_list_${n}_dispose\")")
        sb.appendLine("fun `${prefix}_list_${n}_dispose`(handle: Long) {")
        // A zero handle is ignored, and failures while disposing are swallowed, so dispose never
        // throws back into native code.
        sb.appendLine("    if (handle == 0L) return")
        sb.appendLine("    try { handle.toCPointer<COpaque>()?.asStableRef<List<$fq>>()?.dispose() } catch (_: Throwable) {}")
        sb.appendLine("}")
        sb.appendLine()
    }

    // List<DataClass> parameter bridges

    private fun collectDcListParamTypes(module: KneModule): Set<KneType.DATA_CLASS> {
        val result = mutableSetOf<KneType.DATA_CLASS>()
        fun scan(type: KneType) {
            if (type is KneType.LIST && type.element is KneType.DATA_CLASS)
                result.add(type.element)
        }
        module.classes.forEach { cls ->
            cls.methods.forEach { fn -> fn.params.forEach { scan(it.type) } }
            cls.companionMethods.forEach { fn -> fn.params.forEach { scan(it.type) } }
        }
        module.functions.forEach { fn -> fn.params.forEach { scan(it.type) } }
        return result
    }

    private fun appendListDcParamBridges(sb: StringBuilder, dc: KneType.DATA_CLASS, prefix: String) {
        val n = dc.simpleName
        val fq = dc.fqName

        // Create a new empty MutableList
        sb.appendLine("@CName(\"${prefix}_listparam_${n}_create\")")
        sb.appendLine("fun `${prefix}_listparam_${n}_create`(capacity: Int): Long {")
        // The capacity only sizes the backing array. The list starts empty, and items are added
        // one by one through add.
        sb.appendLine("    return StableRef.create(ArrayList<$fq>(capacity)).asCPointer().toLong()")
        sb.appendLine("}")
        sb.appendLine()

        // Add an item (all fields as flat primitive params)
        val flat = flattenDataClassFields(dc, "item")
        val addParams = flat.joinToString(", ") { (n, t) -> "${n}: ${t.cinteropTypeName}" }
        sb.appendLine("@CName(\"${prefix}_listparam_${n}_add\")")
        sb.appendLine("fun `${prefix}_listparam_${n}_add`(handle: Long, $addParams) {")
        val ctorExpr = buildDataClassCtorExpr(dc, "item")
        // The fields arrive flattened and are rebuilt into a new data class instance before it is
        // appended.
        sb.appendLine("    handle.toCPointer<COpaque>()!!.asStableRef<MutableList<$fq>>().get().add($ctorExpr)")
        sb.appendLine("}")
        sb.appendLine()
    }

    // Suspend<DataClass> bridges

    private fun collectSuspendDcTypes(module: KneModule): Set<KneType.DATA_CLASS> {
        val result = mutableSetOf<KneType.DATA_CLASS>()
        fun scan(fn: KneFunction) {
            if (fn.isSuspend) {
                val returnType = fn.returnType
                // Only suspend functions that return a data class directly are collected.
                if (returnType is KneType.DATA_CLASS) result.add(returnType)
            }
        }
        module.classes.forEach { cls ->
            cls.methods.forEach { scan(it) }
            cls.companionMethods.forEach { scan(it) }
        }
        module.functions.forEach { scan(it) }
        return result
    }

    private fun appendSuspendDcBridges(sb: StringBuilder, dc: KneType.DATA_CLASS, prefix: String) {
        val n = dc.simpleName
        val fq = dc.fqName
        val outParams = buildDataClassOutParams(dc, "out")
        // read(handle, out...) copies the data class fields, then disposes the handle
        sb.appendLine("@CName(\"${prefix}_suspenddc_${n}_read\")")
        sb.appendLine("fun `${prefix}_suspenddc_${n}_read`(handle: Long$outParams) {")
        sb.appendLine("    val _item = handle.toCPointer<COpaque>()!!.asStableRef<$fq>().get()")
        writeDataClassFields(sb, "_item", dc, "out")
        // As with flow items, the result handle is freed after its single read.
        sb.appendLine("    handle.toCPointer<COpaque>()!!.asStableRef<$fq>().dispose()")
        sb.appendLine("}")
        sb.appendLine()
    }
}
