package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneParam
import dev.obriria.nna.plugin.ir.KneType
import kotlin.jvm.internal.Ref

// Helpers that scan types for collections and data classes, and that build argument, parameter and
// conversion text for generated bridges.
class NativeBridgeGenerator {

    private fun scanSuspendDataClass(result: MutableSet<KneType.DATA_CLASS>, fn: KneFunction) {
        if (!fn.isSuspend) return
        // Only one level of nullability is unwrapped, so a nullable data class is recorded the
        // same as a plain one.
        val dc = when (val rt = fn.returnType) {
            is KneType.DATA_CLASS -> rt
            is KneType.NULLABLE   -> rt.inner as? KneType.DATA_CLASS
            else                  -> null
        }
        if (dc != null) result.add(dc)
    }

    private fun scanSuspendCollection(result: MutableSet<KneType>, fn: KneFunction) {
        val t = fn.returnType
        // A nullable collection is recorded as its non-null type.
        val rt = if (t is KneType.NULLABLE) t.inner else t
        if (rt is KneType.LIST || rt is KneType.SET || rt is KneType.MAP) {
            result.add(rt)
        }
    }

    private fun scanFlowCollection(result: MutableSet<KneType>, type: KneType) {
        if (type is KneType.FLOW) {
            val elementType = type.elementType
            // Only a flow's direct element type is checked, so collections nested inside data
            // classes are not found here.
            if (elementType is KneType.LIST || elementType is KneType.SET || elementType is KneType.MAP) {
                result.add(type.elementType)
            }
        }
    }

    // Collects collection-typed fields of a data class, descending into nested data classes.
    private fun scanDcFieldCollections(result: MutableSet<KneType>, dc: KneType.DATA_CLASS) {
        dc.fields.forEach { f ->
            when (f.type) {
                is KneType.LIST, is KneType.SET, is KneType.MAP -> result.add(f.type)
                is KneType.DATA_CLASS -> scanDcFieldCollections(result, f.type as KneType.DATA_CLASS)
                else -> {}
            }
        }
    }

    private fun scanTypeForDcFieldCollections(result: MutableSet<KneType>, type: KneType) {
        // Only list and set elements are descended into. Maps and other types add nothing.
        when (type) {
            is KneType.DATA_CLASS -> scanDcFieldCollections(result, type)
            is KneType.NULLABLE   -> scanTypeForDcFieldCollections(result, type.inner)
            is KneType.LIST       -> if (type.elementType is KneType.DATA_CLASS) {
                scanDcFieldCollections(result, type.elementType as KneType.DATA_CLASS)
            }
            is KneType.SET        -> if (type.elementType is KneType.DATA_CLASS) {
                scanDcFieldCollections(result, type.elementType as KneType.DATA_CLASS)
            }
            else -> {}
        }
    }

    /**
     * The result is usable as an identifier: "List<String?>" becomes "List_StringN" and
     * "Map<String, Int>" becomes "Map_String_Int". A comma with no following space is kept.
     */
    private fun sanitize(s: String) = s
        .replace("<", "_").replace(">", "").replace(", ", "_").replace("?", "N")

    private fun KneParam.asClassArgument() = buildCallArg(name, type)

    private fun KneParam.asClassNamedArgument() = "$name = ${buildCallArg(name, type)}"

    private fun KneParam.asMethodArgument() = buildCallArg(name, type)

    private fun Pair<String, KneType>.asOutParamText(): String {
        val (paramName, ptype) = this
        return when {
            // Strings carry an extra length parameter. Byte arrays and collections are passed as a
            // pointer to a long handle.
            ptype == KneType.STRING     -> ", $paramName: CPointer<ByteVar>?, ${paramName}_len: Int"
            ptype == KneType.BYTE_ARRAY  -> ", $paramName: CPointer<LongVar>?"
            ptype is KneType.LIST ||
            ptype is KneType.SET  ||
            ptype is KneType.MAP         -> ", $paramName: CPointer<LongVar>?"
            else                         -> ", $paramName: CPointer<${ptype.nativePointerType}>?"
        }
    }

    private fun KneParam.ctorExprForField(prefix: String): String {
        // The native parameter name is the prefix and the field name joined by an underscore, so
        // prefix "p" and field "x" give "p_x".
        val paramName = "${prefix}_$name"
        // For list, set and map fields, the stable ref is disposed right after its value is read,
        // so each handle can be unwrapped only once.
        return when (type) {
            KneType.BOOLEAN    -> "$name = $paramName != 0"
            // A null C string becomes an empty string, not null.
            KneType.STRING     -> "$name = $paramName?.toKString() ?: \"\""
            // This copies exactly the companion size count of bytes. A null pointer with a nonzero
            // size throws.
            KneType.BYTE_ARRAY  -> "$name = ByteArray(${paramName}_size) { $paramName!![it] }"
            is KneType.ENUM    -> "$name = ${(type as KneType.ENUM).fqName}.entries[$paramName]"
            is KneType.OBJECT  -> "$name = $paramName.toCPointer<COpaque>()!!.asStableRef<${(type as KneType.OBJECT).fqName}>().get()"
            is KneType.DATA_CLASS -> "$name = ${buildDataClassCtorExpr(type as KneType.DATA_CLASS, paramName)}"
            is KneType.LIST -> """$name = run { val _ref = $paramName.toCPointer<COpaque>()!!.asStableRef<Any>(); val _v = _ref.get() as List<*>; _ref.dispose(); @Suppress("UNCHECKED_CAST") (_v as List<${(type as KneType.LIST).elementType.jvmTypeName}>) }"""
            is KneType.SET -> """$name = run { val _ref = $paramName.toCPointer<COpaque>()!!.asStableRef<Any>(); val _v = _ref.get() as Set<*>; _ref.dispose(); @Suppress("UNCHECKED_CAST") (_v as Set<${(type as KneType.SET).elementType.jvmTypeName}>) }"""
            is KneType.MAP -> """$name = run { val _ref = $paramName.toCPointer<COpaque>()!!.asStableRef<Any>(); val _v = _ref.get() as Map<*, *>; _ref.dispose(); @Suppress("UNCHECKED_CAST") (_v as Map<${(type as KneType.MAP).keyType.jvmTypeName}, ${(type as KneType.MAP).valueType.jvmTypeName}>) }"""
            else               -> "$name = $paramName"
        }
    }

    private fun KneParam.asCompanionParamType() = "$name: ${type.nativeBridgeType}"
    private fun KneParam.asCompanionMethodArgument() = buildCallArg(name, type)
    private fun KneParam.asTopLevelParamType() = "$name: ${type.nativeBridgeType}"
    private fun KneParam.asTopLevelArgument() = buildCallArg(name, type)
    private fun KneParam.asExtensionArgument() = buildCallArg(name, type)

    private fun KneParam.asParamConversionLambda(index: Int): String = when (type) {
        // Booleans cross the bridge as 1 or 0.
        KneType.BOOLEAN -> "if (_p$index.$name) 1 else 0"
        // cstr.ptr needs an enclosing memScope in the generated code.
        KneType.STRING  -> "_p$index.$name.cstr.ptr"
        else            -> "_p$index.$name"
    }

    // Reads one field from the packed return buffer and advances the offset by the field's size.
    private fun KneParam.asReturnValueConversion(offset: Ref.IntRef): String {
        // Fields are packed in declaration order with no padding, and the offset advances by each
        // field's width. Int, Long and Byte fields read at offsets 0, 4 and 12, leaving the offset
        // at 13.
        val expr = when (type) {
            KneType.INT     -> "(_retPtr + ${offset.element})!!.reinterpret<IntVar>().pointed.value".also { offset.element += 4 }
            KneType.LONG    -> "(_retPtr + ${offset.element})!!.reinterpret<LongVar>().pointed.value".also { offset.element += 8 }
            KneType.DOUBLE  -> "(_retPtr + ${offset.element})!!.reinterpret<DoubleVar>().pointed.value".also { offset.element += 8 }
            KneType.FLOAT   -> "(_retPtr + ${offset.element})!!.reinterpret<FloatVar>().pointed.value".also { offset.element += 4 }
            // Booleans occupy a 4-byte int slot, and any nonzero value reads as true.
            KneType.BOOLEAN -> "(_retPtr + ${offset.element})!!.reinterpret<IntVar>().pointed.value != 0".also { offset.element += 4 }
            KneType.SHORT   -> "(_retPtr + ${offset.element})!!.reinterpret<ShortVar>().pointed.value".also { offset.element += 2 }
            KneType.BYTE    -> "(_retPtr + ${offset.element})!!.reinterpret<ByteVar>().pointed.value".also { offset.element += 1 }
            // A string slot holds an 8-byte pointer. A null pointer becomes an empty string.
            KneType.STRING  -> "(_retPtr + ${offset.element})!!.reinterpret<CPointerVar<ByteVar>>().pointed.value?.toKString() ?: \"\"".also { offset.element += 8 }
            else            -> "0".also { offset.element += 8 }
        }
        return "${name} = $expr"
    }

    private fun Pair<String, KneType>.asListDcParamBridgeText(): String {
        val (name, type) = this
        return when (type) {
            KneType.STRING     -> "$name: CPointer<ByteVar>?"
            // Byte arrays cross as a raw pointer plus a separate size parameter.
            KneType.BYTE_ARRAY  -> "$name: CPointer<ByteVar>?, ${name}_size: Int"
            else               -> "$name: ${type.nativeBridgeType}"
        }
    }

    private fun KneParam.asSuspendArgument() = buildCallArg(name, type)
    private fun KneParam.asFlowArgument() = buildCallArg(name, type)

    private fun KneType.asFnInvokeBridgeTypeName() = jvmTypeName

    private fun KneType.asFnInvokeIdTypeName() = sanitize(jvmTypeName)

    companion object
}
