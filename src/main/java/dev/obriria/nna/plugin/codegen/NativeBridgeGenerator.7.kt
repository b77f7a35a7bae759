package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {
    // Writes the lines that turn the raw bridge parameters back into Kotlin values.
    private fun StringBuilder.appendObjectParamConversions(fn: KneFunction) {
        // A non-null String parameter turns a null C pointer into "" instead of failing.
        fn.params.filter { it.type == KneType.STRING }.forEach { p ->
            appendLine("    val ${p.name}Str = ${p.name}?.toKString() ?: \"\"")
        }
        fn.params.filter { it.type == KneType.BYTE_ARRAY }.forEach { p ->
            appendLine("    val ${p.name}Arr = ByteArray(${p.name}_size) { ${p.name}!![it] }")
        }
        fn.params.filter { it.type is KneType.OBJECT }.forEach { p ->
            val objType = p.type as KneType.OBJECT
            // get() leaves the stable ref alive, so the caller keeps ownership of object handles.
            appendLine("    val ${p.name}Obj = ${p.name}.toCPointer<COpaque>()!!.asStableRef<${objType.fqName}>().get()")
        }
        fn.params.filter {
            it.type is KneType.NULLABLE && (it.type as KneType.NULLABLE).inner == KneType.STRING
        }.forEach { p ->
            appendLine("    val ${p.name}Str = ${p.name}?.toKString()")
        }
        fn.params.filter {
            it.type is KneType.NULLABLE && (it.type as KneType.NULLABLE).inner is KneType.OBJECT
        }.forEach { p ->
            val objType = (p.type as KneType.NULLABLE).inner as KneType.OBJECT
            appendLine(
                "    val ${p.name}Obj = if (${p.name} != 0L) " +
                "${p.name}.toCPointer<COpaque>()!!.asStableRef<${objType.fqName}>().get() else null"
            )
        }
        fn.params.filter { it.type is KneType.FUNCTION }.forEach { p ->
            val fnType = p.type as KneType.FUNCTION
            appendFunctionParamConversion(p.name, fnType)
        }
        fn.params.filter {
            it.type is KneType.NULLABLE && (it.type as KneType.NULLABLE).inner is KneType.FUNCTION
        }.forEach { p ->
            val fnType = (p.type as KneType.NULLABLE).inner as KneType.FUNCTION
            appendFunctionParamConversion(p.name, fnType)
            // The function wrapper is always built, even for a 0L handle. A 0L handle only decides
            // whether that wrapper is exposed.
            appendLine("    val ${p.name}NullFn = if (${p.name} == 0L) null else ${p.name}Fn")
        }
        // Data class params
        fn.params.forEach { p ->
            val dc = extractDataClass(p.type) ?: return@forEach
            val ctorExpr = buildDataClassCtorExpr(dc, p.name)
            if (p.type is KneType.NULLABLE) {
                // Nullability for data classes comes from a separate _isNull flag, not from a zero
                // handle.
                appendLine("    val ${p.name}Obj = if (${p.name}_isNull != 0) null else $ctorExpr")
            } else {
                appendLine("    val ${p.name}Obj = $ctorExpr")
            }
        }
        // Primitive collection params
        fn.params.forEach { p ->
            val isNullable = p.type is KneType.NULLABLE
            val inner = if (isNullable) (p.type as KneType.NULLABLE).inner else p.type
            when (inner) {
                is KneType.LIST -> {
                    // List<DataClass> passed as a stable ref to a MutableList
                    if (inner.elementType is KneType.DATA_CLASS) {
                        val dcFq = (inner.elementType as KneType.DATA_CLASS).fqName
                        if (isNullable) {
                            appendLine("    val ${p.name}List: List<$dcFq>? = if (${p.name} == 0L) null else {")
                            appendLine("        val _ref = ${p.name}.toCPointer<COpaque>()!!.asStableRef<MutableList<$dcFq>>()")
                            // The stable ref is disposed here, so the bridge takes ownership of
                            // the caller's list handle. The copy via toList() must happen before
                            // dispose().
                            appendLine("        val _tmp = _ref.get().toList(); _ref.dispose(); _tmp")
                            appendLine("    }")
                        } else {
                            // A non-null List<DataClass> handle is released right after copying.
                            // Passing the same handle twice would use an already disposed ref.
                            appendLine("    val _${p.name}Ref = ${p.name}.toCPointer<COpaque>()!!.asStableRef<MutableList<$dcFq>>()")
                            appendLine("    val ${p.name}List = _${p.name}Ref.get().toList()")
                            appendLine("    _${p.name}Ref.dispose()")
                        }
                    } else {
                        if (isNullable) {
                            // A negative size marks null, while a size of 0 still gives an empty
                            // list.
                            appendLine("    val ${p.name}List = if (${p.name}_size < 0) null else {")
                            appendCollectionParamReadInner(p.name, inner.elementType, "List")
                            appendLine("    }")
                        } else appendCollectionParamRead(p.name, inner.elementType, "List")
                    }
                }
                is KneType.SET -> {
                    // Set<DataClass> passed like List, converted to Set
                    if (inner.elementType is KneType.DATA_CLASS) {
                        val dcFq = (inner.elementType as KneType.DATA_CLASS).fqName
                        if (isNullable) {
                            appendLine("    val ${p.name}Set: Set<$dcFq>? = if (${p.name} == 0L) null else {")
                            appendLine("        val _ref = ${p.name}.toCPointer<COpaque>()!!.asStableRef<MutableList<$dcFq>>()")
                            // A Set of data classes arrives as a MutableList ref, so duplicate
                            // elements collapse during toSet().
                            appendLine("        val _tmp = _ref.get().toSet(); _ref.dispose(); _tmp")
                            appendLine("    }")
                        } else {
                            appendLine("    val _${p.name}Ref = ${p.name}.toCPointer<COpaque>()!!.asStableRef<MutableList<$dcFq>>()")
                            appendLine("    val ${p.name}Set = _${p.name}Ref.get().toSet()")
                            appendLine("    _${p.name}Ref.dispose()")
                        }
                    } else {
                        if (isNullable) {
                            appendLine("    val ${p.name}Set = if (${p.name}_size < 0) null else {")
                            // The elements are read as a List and then deduplicated with toSet(),
                            // so the result can be smaller than _size.
                            appendCollectionParamReadInner(p.name, inner.elementType, "List")
                            appendLine("    .toSet() }")
                        } else appendCollectionParamRead(p.name, inner.elementType, "Set")
                    }
                }
                is KneType.MAP -> {
                    // A nullable map uses the same rule as nullable collections: a negative _size
                    // means null.
                    if (isNullable) {
                        appendLine(
                            "    val ${p.name}Map: Map<${inner.keyType.jvmTypeName}, " +
                            "${inner.valueType.jvmTypeName}>? = if (${p.name}_size < 0) null else {"
                        )
                        appendMapParamReadInner(p.name, inner)
                        appendLine("    }")
                    } else appendMapParamRead(p.name, inner)
                }
                else -> {} // other types need no collection conversion
            }
        }
    }
}
