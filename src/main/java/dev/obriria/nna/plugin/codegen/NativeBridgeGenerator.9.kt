package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator(
    private val projectName: String,
    private val packageName: String,
    private val interopPackage: String,
    private val runtimePackage: String,
) {
    /**
     * Converts a Function-typed param to its lambda form in the generated bridge.
     * The param arrives as a C function pointer; it is wrapped in a Kotlin lambda using toCPointer().
     */
    private fun appendFunctionParamConversion(
        out: StringBuilder,
        paramName: String,
        fnType: KneType.FUNCTION,
    ) {
        val cFuncParams =
            fnType.paramTypes
                .flatMap { expandCFuncParamTypes(it) }
                .joinToString(", ")
        val cFuncReturn = cFunctionReturnType(fnType.returnType)
        val cFuncType = "CFunction<($cFuncParams) -> $cFuncReturn>"

        // Kotlin lambda param names and types
        val lambdaParams =
            fnType.paramTypes.mapIndexed { i, t ->
                "_p$i: ${t.jvmTypeName}"
            }
        val lambdaParamsStr = lambdaParams.joinToString(", ")

        // Check if we need to allocate String buffers in the lambda body
        val hasStringInvoke =
            fnType.paramTypes.any {
                it is KneType.STRING ||
                    it is KneType.BYTE_ARRAY ||
                    (it is KneType.DATA_CLASS && it.fields.any { f -> f.type == KneType.STRING })
            }
        val hasCollectionInvoke =
            fnType.paramTypes.any {
                it is KneType.LIST || it is KneType.SET || it is KneType.MAP
            }
        // cstr.ptr and allocArray need a MemScope, so the lambda body is wrapped only when some
        // param needs one.
        val needsMemScoped = hasStringInvoke || hasCollectionInvoke

        out.appendLine("    val ${paramName}Fn: ${fnType.jvmTypeName} = { $lambdaParamsStr ->")
        if (needsMemScoped) out.appendLine("        memScoped {")
        // The pointer is rebuilt inside memScoped, so every buffer allocated below stays alive
        // until the C call returns. The `!!` throws if the incoming address is zero.
        out.appendLine("        val _fnPtr = $paramName.toCPointer<$cFuncType>()!!")

        // Allocate buffers for collection params
        fnType.paramTypes.forEachIndexed { i, t ->
            if (t is KneType.MAP) {
                // Extract keys and values into parallel arrays
                out.appendLine("        val _keys$i = _p$i.keys.toList()")
                out.appendLine("        val _values$i = _p$i.values.toList()")
                appendCollectionArrayAlloc(out, i, t.keyType, "_keys$i", "k")
                appendCollectionArrayAlloc(out, i, t.valueType, "_values$i", "v")
            }
            // A SET is converted to a list so that elements get stable indexes for the buffer.
            if (t is KneType.LIST || t is KneType.SET) {
                val elemType =
                    when (t) {
                        is KneType.LIST -> t.elementType
                        is KneType.SET -> t.elementType
                        else -> return@forEachIndexed
                    }
                // Normalize SET to list for uniform handling below
                val src = if (t is KneType.SET) "_p$i.toList()" else "_p$i"
                val varType = KneType.collectionElementVarType(elemType)
                when (elemType) {
                    KneType.STRING -> {
                        out.appendLine("        val _coll$i = $src")
                        out.appendLine(
                            "        val _buf$i = allocArray<ByteVar>(_coll$i.sumOf { it.encodeToByteArray().size + 1 }.coerceAtLeast(1))",
                        )
                        out.appendLine("        var _off$i = 0")
                        // Strings are packed back to back with a NUL after each one, and the count
                        // is passed separately.
                        out.appendLine("        for (_s in _coll$i) { val _b = _s.encodeToByteArray(); _b.forEachIndexed { j, b -> _buf$i[_off$i + j] = b }; _buf$i[_off$i + _b.size] = 0; _off$i += _b.size + 1 }")
                    }
                    KneType.BOOLEAN -> {
                        out.appendLine("        val _coll$i = $src")
                        out.appendLine("        val _buf$i = allocArray<IntVar>(_coll$i.size)")
                        // Booleans are stored as Int, 1 or 0.
                        out.appendLine("        _coll$i.forEachIndexed { j, v -> _buf$i[j] = if (v) 1 else 0 }")
                    }
                    is KneType.ENUM -> {
                        out.appendLine("        val _coll$i = $src")
                        out.appendLine("        val _buf$i = allocArray<IntVar>(_coll$i.size)")
                        out.appendLine("        _coll$i.forEachIndexed { j, v -> _buf$i[j] = v.ordinal }")
                    }
                    else -> {
                        out.appendLine("        val _coll$i = $src")
                        out.appendLine("        val _buf$i = allocArray<$varType>(_coll$i.size)")
                        out.appendLine("        _coll$i.forEachIndexed { j, v -> _buf$i[j] = v }")
                    }
                }
            }
        }

        // Allocate ByteArray buffers
        fnType.paramTypes.forEachIndexed { i, t ->
            if (t is KneType.BYTE_ARRAY) {
                out.appendLine("        val _baBuf$i = allocArray<ByteVar>(_p$i.size)")
                out.appendLine("        _p$i.forEachIndexed { j, b -> _baBuf$i[j] = b }")
            }
        }

        // Build invoke arguments — one C arg per flattened field, or pass directly
        val invokeArgs =
            fnType.paramTypes.mapIndexed { i, t ->
                when {
                    t is KneType.BOOLEAN -> "if (_p$i) 1 else 0"
                    t is KneType.STRING -> "_p$i.cstr.ptr"
                    // A ByteArray becomes two C arguments: the copied buffer, then its length.
                    t is KneType.BYTE_ARRAY -> "_baBuf$i, _p$i.size"
                    t is KneType.ENUM -> "_p$i.ordinal"
                    t is KneType.OBJECT ->
                        "StableRef.create(_p$i).asCPointer().toLong()"
                    // A data class is flattened into one C argument per field, in declaration
                    // order. Boolean and String fields are converted the same way as top-level
                    // params.
                    t is KneType.DATA_CLASS ->
                        t.fields.joinToString(", ") { f ->
                            when (f.type) {
                                KneType.BOOLEAN -> "if (_p$i.${f.name}) 1 else 0"
                                KneType.STRING -> "_p$i.${f.name}.cstr.ptr"
                                else -> "_p$i.${f.name}"
                            }
                        }
                    // This relies on the _buf$i and _coll$i names emitted by the allocation loop
                    // above, so the two must stay in sync.
                    t is KneType.LIST || t is KneType.SET -> "_buf$i, _coll$i.size"
                    t is KneType.MAP -> "_kBuf$i, _vBuf$i, _p$i.size"
                    else -> "_p$i"
                }
            }.joinToString(", ")

        // Invoke + convert return type back to Kotlin.
        val returnType = fnType.returnType
        when {
            returnType == KneType.UNIT ->
                out.appendLine("        _kneCallback { _fnPtr.invoke($invokeArgs) }")
            returnType == KneType.BYTE_ARRAY -> {
                out.appendLine("        val _retPtr = _kneCallback { _fnPtr.invoke($invokeArgs) }!!")
                out.appendLine("        val _baSize = _retPtr.reinterpret<IntVar>().pointed.value")
                // Returned ByteArray layout is an Int length at offset 0, with the bytes starting
                // at offset 8. A length of 3 is read from bytes 8, 9 and 10.
                out.appendLine("        ByteArray(_baSize) { (_retPtr + 8 + it)!!.pointed.value }")
            }
            returnType == KneType.BOOLEAN ->
                out.appendLine("        _kneCallback { _fnPtr.invoke($invokeArgs) } != 0")
            returnType == KneType.STRING ->
                out.appendLine("        _kneCallback { _fnPtr.invoke($invokeArgs) }?.toKString() ?: \"\"")
            // The returned Int is used as an ordinal. An out-of-range value throws.
            returnType is KneType.ENUM ->
                out.appendLine(
                    "        ${returnType.fqName}.entries[_kneCallback { _fnPtr.invoke($invokeArgs) }]",
                )
            returnType is KneType.OBJECT -> {
                out.appendLine(
                    "        _kneCallback { _fnPtr.invoke($invokeArgs) }.toCPointer<COpaque>()!!.asStableRef<${returnType.fqName}>().get()",
                )
            }
            returnType is KneType.DATA_CLASS -> {
                val dc = returnType
                out.appendLine("        val _retPtr = _kneCallback { _fnPtr.invoke($invokeArgs) }!!")
                // Byte offset of the current field inside the returned buffer
                var offset = 0
                val fieldArgs =
                    dc.fields.joinToString(", ") { f ->
                        val expr =
                            "(_retPtr + $offset)!!.reinterpret<${KneType.collectionElementVarType(f.type)}>().pointed.value"
                        // Every returned data-class field takes an 8-byte slot whatever its type,
                        // so fields a, b and c are read at offsets 0, 8 and 16.
                        offset += 8
                        expr
                    }
                out.appendLine("        ${dc.fqName}($fieldArgs)")
            }
            returnType is KneType.LIST || returnType is KneType.SET -> {
                val elemType =
                    when (returnType) {
                        is KneType.LIST -> returnType.elementType
                        is KneType.SET -> returnType.elementType
                        else -> KneType.INT // unreachable
                    }
                out.appendLine("        val _retPtr = _kneCallback { _fnPtr.invoke($invokeArgs) }!!")
                // The element count is the first Int of the returned buffer.
                out.appendLine("        val _count = _retPtr.reinterpret<IntVar>().pointed.value")
                appendCollectionReturnFromPackedBuffer(out, elemType, returnType is KneType.SET)
            }
            returnType is KneType.MAP -> {
                val mapType = returnType
                out.appendLine("        val _retPtr = _kneCallback { _fnPtr.invoke($invokeArgs) }!!")
                out.appendLine("        val _count = _retPtr.reinterpret<IntVar>().pointed.value")
                appendMapReturnFromPackedBuffer(out, mapType)
            }
            else ->
                out.appendLine("        _kneCallback { _fnPtr.invoke($invokeArgs) }")
        }
        // This closes memScoped. The converted return value is its last expression, so it becomes
        // the lambda's result.
        if (needsMemScoped) out.appendLine("        }")
        out.appendLine("    }")
    }
}
