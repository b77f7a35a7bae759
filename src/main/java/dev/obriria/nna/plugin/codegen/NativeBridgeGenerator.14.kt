package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneModule
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {


    // ── Flow method bridge ───────────────────────────────────────────────────────

    private fun appendFlowMethod(sb: StringBuilder, fn: KneFunction, cls: KneClass, prefix: String) {
        val symbolName = "${prefix}_${cls.simpleName}_${fn.name}"
        val elemType = (fn.returnType as KneType.FLOW).elementType

        val regularParams = buildExpandedParamList(fn.params)
        val allParams = buildString {
            append("handle: Long")
            if (regularParams.isNotEmpty()) append(", $regularParams")
            // These five trailing parameters always follow the expanded regular parameters in this
            // order. The native caller must pass them in the same positions.
            append(", _nextPtr: Long, _errorPtr: Long, _completePtr: Long, _callId: Long, _cancelOut: CPointer<LongVar>?")
        }

        sb.appendLine("@CName(\"$symbolName\")")
        sb.appendLine("fun `$symbolName`($allParams) {")
        sb.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")

        appendObjectParamConversions(sb, fn)

        val callArgs = fn.params.joinToString(", ") { p ->
            when (p.type) {
                is KneType.DATA_CLASS,
                is KneType.LIST, is KneType.SET, is KneType.MAP,
                -> "${p.name} as ${p.type.jvmTypeName}"
                else -> p.name
            }
        }

        // The credits channel provides backpressure: it starts with N tokens and each
        // collected item receives one token before it is forwarded.
        val prefetch = 64
        sb.appendLine("    val _job = Job()")
        sb.appendLine("    val _credits = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.UNLIMITED)")
        sb.appendLine("    repeat($prefetch) { _credits.trySend(Unit) }")
        // KneFlowJob wraps both the coroutine job and the credits channel; its handle is written to _cancelOut.
        sb.appendLine("    _cancelOut?.pointed?.value = StableRef.create(KneFlowJob(_job, _credits)).asCPointer().toLong()")
        // CoroutineStart.ATOMIC makes the body start even if _job is cancelled before it runs. The
        // try block is therefore always entered, so exactly one terminal callback (complete or
        // error) fires per call. With the default start, an early cancel would skip the body and
        // no callback would arrive.
        sb.appendLine("    CoroutineScope(_job + Dispatchers.Default).launch(start = CoroutineStart.ATOMIC) {")
        sb.appendLine("        try {")
        sb.appendLine("            val _flow = obj.${fn.name}($callArgs)")
        sb.appendLine("            _flow.collect { _value ->")
        // Collection suspends here once the prefetched tokens are used up, and resumes only when
        // another Unit is sent into _credits.
        sb.appendLine("                _credits.receive()")
        // _nextFn is rebuilt per element because the code emitted by appendFlowElementEncode
        // refers to it by this name. It must therefore come before that code.
        sb.appendLine("                val _nextFn = { value: Long -> _nextPtr.toCPointer<CFunction<(Long, Long) -> Unit>>()!!.invoke(_callId, value) }")
        appendFlowElementEncode(sb, "_value", elemType)
        sb.appendLine("            }")
        sb.appendLine("            val _completeFn = { _completePtr.toCPointer<CFunction<(Long) -> Unit>>()!!.invoke(_callId) }")
        sb.appendLine("            _completeFn.invoke()")
        // On cancellation the error callback is still invoked, with 0 (no message), as a terminal signal.
        sb.appendLine("        } catch (_e: CancellationException) {")
        sb.appendLine("            // Terminal signal with no message: lets the JVM side release its resources")
        sb.appendLine("            _errorPtr.toCPointer<CFunction<(Long, Long) -> Unit>>()!!.invoke(_callId, 0L)")
        // This handler must stay after the CancellationException handler, because
        // CancellationException is itself a Throwable.
        sb.appendLine("        } catch (_e: Throwable) {")
        sb.appendLine("            val _errorFn = { msg: Long -> _errorPtr.toCPointer<CFunction<(Long, Long) -> Unit>>()!!.invoke(_callId, msg) }")
        // The message falls back to the class simple name, then to "Unknown error". An error
        // handle is therefore never 0, which keeps 0 reserved for cancellation.
        sb.appendLine("            val _msgRef = StableRef.create(_e.message ?: _e::class.simpleName ?: \"Unknown error\")")
        sb.appendLine("            _errorFn.invoke(_msgRef.asCPointer().toLong())")
        sb.appendLine("        }")
        sb.appendLine("    }")
        sb.appendLine("}")
        sb.appendLine()
    }

    private fun appendFlowElementEncode(sb: StringBuilder, valueExpr: String, elemType: KneType) {
        when (elemType) {
            KneType.INT   -> sb.appendLine("                _nextFn.invoke($valueExpr.toLong())")
            KneType.LONG  -> sb.appendLine("                _nextFn.invoke($valueExpr)")
            KneType.SHORT -> sb.appendLine("                _nextFn.invoke($valueExpr.toLong())")
            KneType.BYTE  -> sb.appendLine("                _nextFn.invoke($valueExpr.toLong())")
            // The float's IEEE bit pattern is widened without sign extension. For example 1.0f
            // becomes 0x3F800000L.
            KneType.FLOAT -> sb.appendLine("                _nextFn.invoke($valueExpr.toRawBits().toLong())")
            KneType.DOUBLE -> sb.appendLine("                _nextFn.invoke($valueExpr.toRawBits())")
            KneType.BOOLEAN -> sb.appendLine("                _nextFn.invoke(if ($valueExpr) 1L else 0L)")
            KneType.STRING -> {
                sb.appendLine("                val _ref = StableRef.create($valueExpr)")
                sb.appendLine("                _nextFn.invoke(_ref.asCPointer().toLong())")
            }
            KneType.BYTE_ARRAY -> {
                sb.appendLine("                val _ref = StableRef.create($valueExpr)")
                sb.appendLine("                _nextFn.invoke(_ref.asCPointer().toLong())")
            }
            is KneType.OBJECT -> {
                sb.appendLine("                val _ref = StableRef.create($valueExpr)")
                sb.appendLine("                _nextFn.invoke(_ref.asCPointer().toLong())")
            }
            is KneType.ENUM -> sb.appendLine("                _nextFn.invoke($valueExpr.ordinal.toLong())")
            is KneType.DATA_CLASS -> {
                sb.appendLine("                val _ref = StableRef.create($valueExpr)")
                sb.appendLine("                _nextFn.invoke(_ref.asCPointer().toLong())")
            }
            is KneType.LIST, is KneType.SET, is KneType.MAP -> {
                // Collections go out as StableRef handles, like the other reference types. The
                // receiver gets a handle, not the elements.
                sb.appendLine("                val _ref = StableRef.create($valueExpr as Any)")
                sb.appendLine("                _nextFn.invoke(_ref.asCPointer().toLong())")
            }
            else -> sb.appendLine("                _nextFn.invoke($valueExpr.toLong())")
        }
    }

    // ── Function-typed return bridge ─────────────────────────────────────────────

    /**
     * Collects all distinct [KneType.FUNCTION] types appearing as return types in the module.
     * Used to emit `_kne_invokeFn_*` bridge wrappers.
     */
    private fun collectFunctionReturnTypes(module: KneModule): Set<KneType.FUNCTION> {
        // Duplicate function types, as judged by equals, collapse here so that each _kne_invokeFn_
        // symbol is emitted once. Only return types are scanned; function-typed parameters are not
        // collected.
        val result = mutableSetOf<KneType.FUNCTION>()
        for (cls in module.classes) {
            for (fn in cls.methods) {
                val rt = fn.returnType
                if (rt is KneType.FUNCTION) result.add(rt)
            }
            for (fn in cls.companionMethods) {
                val rt = fn.returnType
                if (rt is KneType.FUNCTION) result.add(rt)
            }
        }
        for (fn in module.functions) {
            val rt = fn.returnType
            if (rt is KneType.FUNCTION) result.add(rt)
        }
        return result
    }

    /**
     * Emits a `@CName("${prefix}_kne_invokeFn_$id")` bridge function that invokes a returned Kotlin
     * function. The first argument is the StableRef handle of the `FunctionN`;
     * the remaining arguments and return value follow the function's parameter/return types.
     */
    private fun appendFnInvokeBridge(sb: StringBuilder, prefix: String, fnType: KneType.FUNCTION) {
        val id = fnInvokeId(fnType)
        val symbolName = "${prefix}_kne_invokeFn_$id"

        val paramList = buildList {
            add("handle: Long")
            fnType.paramTypes.forEachIndexed { i, t ->
                when (t) {
                    KneType.STRING     -> add("p$i: CPointer<ByteVar>?")
                    // A byte array takes two native parameters: a pointer followed by its length.
                    KneType.BYTE_ARRAY -> { add("p$i: CPointer<ByteVar>?"); add("p${i}_size: Int") }
                    KneType.BOOLEAN    -> add("p$i: Int")
                    is KneType.ENUM    -> add("p$i: Int")
                    is KneType.OBJECT  -> add("p$i: Long")
                    else               -> add("p$i: ${t.nativeBridgeType}")
                }
            }
        }.joinToString(", ")

        val returnDecl = when (val retType = fnType.returnType) {
            KneType.UNIT       -> ""
            KneType.BOOLEAN    -> ": Int"
            KneType.STRING     -> ": Long"
            KneType.BYTE_ARRAY -> ": Long"
            is KneType.ENUM    -> ": Int"
            is KneType.OBJECT  -> ": Long"
            else               -> ": ${fnType.returnType.nativeBridgeType}"
        }

        sb.appendLine("@CName(\"$symbolName\")")
        sb.appendLine("fun `$symbolName`($paramList)$returnDecl {")
        val fnTypeArgs = fnType.paramTypes.joinToString(", ") { it.jvmTypeName }
        // For parameters A, B and return R this gives Function2<A, B, R>. With no parameters it
        // gives Function0<R>.
        val fnCast = "Function${fnType.paramTypes.size}<${if (fnTypeArgs.isEmpty()) "" else "$fnTypeArgs, "}${fnType.returnType.jvmTypeName}>"
        sb.appendLine("    val _fn = handle.toCPointer<COpaque>()!!.asStableRef<$fnCast>().get()")

        val invokeArgs = fnType.paramTypes.mapIndexed { i, t ->
            when {
                // A null C string becomes "" rather than null.
                t == KneType.STRING     -> "p$i?.toKString() ?: \"\""
                // The pointer is dereferenced only inside the initializer. A null pointer is
                // accepted when the size is 0 and throws otherwise.
                t == KneType.BYTE_ARRAY -> "ByteArray(p${i}_size) { p$i!![it] }"
                t == KneType.BOOLEAN    -> "p$i != 0"
                // The native Int is used as an ordinal index. A value outside entries throws.
                t is KneType.ENUM       -> "${(t as KneType.ENUM).fqName}.entries[p$i]"
                t is KneType.OBJECT     -> "p$i.toCPointer<COpaque>()!!.asStableRef<${(t as KneType.OBJECT).fqName}>().get()"
                else                    -> "p$i"
            }
        }.joinToString(", ")

        when (val retType = fnType.returnType) {
            KneType.UNIT    -> sb.appendLine("    _fn.invoke($invokeArgs)")
            KneType.BOOLEAN -> {
                // Booleans cross as 1 or 0 in both directions, matching the Int parameter
                // encoding.
                sb.appendLine("    return if (_fn.invoke($invokeArgs)) 1 else 0")
            }
            KneType.STRING  -> {
                // A String result is returned as a StableRef handle, not as a C string. This is
                // asymmetric with String parameters, which arrive as CPointer<ByteVar>.
                sb.appendLine("    return StableRef.create(_fn.invoke($invokeArgs)).asCPointer().toLong()")
            }
            KneType.BYTE_ARRAY -> {
                sb.appendLine("    return StableRef.create(_fn.invoke($invokeArgs)).asCPointer().toLong()")
            }
            is KneType.ENUM    -> {
                sb.appendLine("    return _fn.invoke($invokeArgs).ordinal")
            }
            is KneType.OBJECT  -> {
                sb.appendLine("    return StableRef.create(_fn.invoke($invokeArgs)).asCPointer().toLong()")
            }
            else -> sb.appendLine("    return _fn.invoke($invokeArgs)")
        }

        sb.appendLine("}")
        sb.appendLine()
    }

    /**
     * Produces a Kotlin identifier fragment from a function type for use in
     * `@CName` bridge function names. The parameter types are joined with `_`
     * (`Void` when there are none), followed by `_to_` and the return type.
     */
    private fun fnInvokeId(fnType: KneType.FUNCTION): String {
        val params = fnType.paramTypes.joinToString("_") { fnInvokeIdSanitize(it.jvmTypeName) }
        val ret = fnInvokeIdSanitize(fnType.returnType.jvmTypeName)
        // Each type name passes through fnInvokeIdSanitize. For parameters A, B and return R the
        // id is "A_B_to_R", and with no parameters it is "Void_to_R".
        val sep = if (params.isEmpty()) "Void" else params
        return "${sep}_to_$ret"
    }

    // ── Nested list/set element scan helpers ────────────────────────────────────

    private fun collectDcListTypesScan(result: MutableSet<KneType.DATA_CLASS>, type: KneType) {
        when (type) {
            is KneType.LIST -> { val el = type.elementType; if (el is KneType.DATA_CLASS) result.add(el) }
            is KneType.SET  -> { val el = type.elementType; if (el is KneType.DATA_CLASS) result.add(el) }
            is KneType.NULLABLE -> collectDcListTypesScan(result, type.inner)
            else -> {}
        }
    }

    private fun collectFlowDcTypesScan(result: MutableSet<KneType.DATA_CLASS>, type: KneType) {
        // Only a direct Flow of a data class matches. A nullable Flow or a Flow of collections
        // adds nothing.
        if (type is KneType.FLOW && type.elementType is KneType.DATA_CLASS) {
            result.add(type.elementType)
        }
    }

    /**
     * Collects the element [KneType.DATA_CLASS] from a parameter type.
     * Handles direct `List<DC>`, `Set<DC>`, and their nullable wrappers.
     * Map types are not included.
     */
    private fun collectDcListParamTypesScan(result: MutableSet<KneType.DATA_CLASS>, type: KneType) {
        // Only one NULLABLE layer is unwrapped here, whereas collectDcListTypesScan recurses
        // through nested NULLABLE wrappers.
        val inner = if (type is KneType.NULLABLE) type.inner else type
        when (inner) {
            is KneType.LIST     -> { val el = inner.elementType; if (el is KneType.DATA_CLASS) result.add(el) }
            is KneType.SET      -> { val el = inner.elementType; if (el is KneType.DATA_CLASS) result.add(el) }
            else                -> {}
        }
    }

}
