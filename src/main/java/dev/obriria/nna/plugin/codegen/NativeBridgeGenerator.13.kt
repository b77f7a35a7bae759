package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {

    /**
     * For each unique `List<X>`, `Set<X>`, `Map<K,V>` type, emits a
     * `@CName` reader function that copies the Kotlin collection back to the
     * caller via its output buffers.
     *
     * Convention: return value ≥ 0 is element count; negative means the
     * caller's pre-allocated buffer is too small.
     * For maps: keys go to outKeys[0..keys-1] AND vals[0..vals-1] (parallel).
     * For strings: each entry is null-terminated in the byte buffer.
     */
    private fun appendSuspendCollectionReaderBridges(
        sb: StringBuilder,
        prefix: String,
        types: Set<KneType>,
    ) {
        // Lists and sets share one reader per element key
        val elemKeys = mutableSetOf<String>()
        // A set, so each distinct key/value combination gets exactly one exported reader.
        val mapPairs = mutableSetOf<Pair<String, String>>()

        for (t in types) {
            when (t) {
                is KneType.LIST -> if (t.elementType !is KneType.DATA_CLASS) elemKeys.add(suspendCollElemKey(t.elementType))
                is KneType.SET -> if (t.elementType !is KneType.DATA_CLASS) elemKeys.add(suspendCollElemKey(t.elementType))
                is KneType.MAP -> mapPairs.add(suspendCollElemKey(t.keyType) to suspendCollElemKey(t.valueType))
                else -> {}
            }
        }

        for (elemKey in elemKeys) appendSuspendCollReaderForKey(sb, prefix, elemKey)
        for ((kk, vk) in mapPairs) {
            appendSuspendMapReader(sb, prefix, kk, vk)
        }
    }

    /**
     * Handle-like keys need 64 bits to hold a StableRef address. Int, Boolean (0/1) and Enum
     * (ordinal) all fall through to IntVar. String buffers are chosen by the callers as ByteVar.
     */
    private fun readerVarType(k: String): String = when (k) {
        "Byte" -> "ByteVar"
        "Short" -> "ShortVar"
        "Long", "ObjHandle", "ByteArray", "NestedColl" -> "LongVar"
        "Float" -> "FloatVar"
        "Double" -> "DoubleVar"
        else -> "IntVar"
    }

    /** Converts a Kotlin list element to the C-primitive value to write into the buffer. */
    private fun readerWriteExpr(key: String, expr: String): String = when (key) {
        "Boolean" -> "if ($expr as Boolean) 1 else 0"
        "Int" -> "$expr as Int"
        "Enum" -> "($expr as Enum<*>).ordinal"
        "Short" -> "$expr as Short"
        "Long" -> "$expr as Long"
        "Float" -> "$expr as Float"
        "Double" -> "$expr as Double"
        "Byte" -> "$expr as Byte"
        "ByteArray", "ObjHandle", "NestedColl" -> "StableRef.create($expr!!).asCPointer().toLong()"
        else -> "$expr as Int"
    }

    /** Emits the size-check (return -needed if too small) for the reader. */
    private fun appendReaderWrite(sb: StringBuilder, key: String, listExpr: String, buf: String, cap: String, tag: String) {
        if (key == "String") {
            sb.appendLine("    val _enc$tag = $listExpr.map { (it as String).encodeToByteArray() }")
            // Each string needs its UTF-8 bytes plus one zero terminator. For example, ["ab", "c"]
            // needs 3 + 2 = 5 bytes.
            sb.appendLine("    val _req$tag = _enc$tag.sumOf { it.size + 1 }")
            sb.appendLine("    if (_req$tag > $cap) return -_req$tag")
        } else {
            // For non-string elements the capacity is an element count, not a byte count.
            sb.appendLine("    if ($listExpr.size > $cap) return -$listExpr.size")
        }
    }

    /** Emits the fill loop writing elements into the buffer. */
    private fun appendReaderFill(sb: StringBuilder, key: String, listExpr: String, buf: String, tag: String) {
        if (key == "String") {
            sb.appendLine("    var _off$tag = 0")
            sb.appendLine("    for (_b in _enc$tag) {")
            sb.appendLine("        _b.forEachIndexed { i, b -> $buf!![_off$tag + i] = b }")
            sb.appendLine("        $buf!![_off$tag + _b.size] = 0")
            sb.appendLine("        _off$tag += _b.size + 1")
            sb.appendLine("    }")
        } else {
            // For ByteArray, ObjHandle and NestedColl elements, each write creates a fresh
            // StableRef that this reader never disposes.
            sb.appendLine("    for (i in $listExpr.indices) $buf!![i] = ${readerWriteExpr(key, "$listExpr[i]")}")
        }
    }

    private fun appendSuspendCollReaderForKey(sb: StringBuilder, prefix: String, elemKey: String) {
        // The element key is part of the exported symbol. For example, prefix "app" with key "Int"
        // gives app_kne_suspend_readCollInt.
        val cn = "${prefix}_kne_suspend_readColl$elemKey"
        val bufType = if (elemKey == "String") "ByteVar" else readerVarType(elemKey)
        sb.appendLine("@CName(\"$cn\")")
        sb.appendLine("fun `$cn`(handle: Long, outBuf: CPointer<$bufType>?, outLen: Int): Int {")
        sb.appendLine("    val _ref = handle.toCPointer<COpaque>()!!.asStableRef<Any>()")
        // Sets are copied to a list so elements can be written by index. Any other object reads as
        // empty, returns 0 and is still disposed.
        sb.appendLine("    val _list = when (val _coll = _ref.get()) { is List<*> -> _coll; is Set<*> -> _coll.toList(); else -> emptyList() }")
        appendReaderWrite(sb, elemKey, "_list", "outBuf", "outLen", "")
        appendReaderFill(sb, elemKey, "_list", "outBuf", "")
        // The handle is released only after a successful fill. A too-small buffer returns early
        // without disposing it, so the caller can retry with a larger buffer using the same
        // handle.
        sb.appendLine("    _ref.dispose()")
        sb.appendLine("    return _list.size")
        sb.appendLine("}")
        sb.appendLine()
    }

    private fun appendSuspendMapReader(sb: StringBuilder, prefix: String, keyKey: String, valKey: String) {
        val cn = "${prefix}_kne_suspend_readMap$keyKey$valKey"
        val keyBuf = if (keyKey == "String") "ByteVar" else readerVarType(keyKey)
        val valBuf = if (valKey == "String") "ByteVar" else readerVarType(valKey)
        sb.appendLine("@CName(\"$cn\")")
        sb.appendLine("fun `$cn`(handle: Long, outKeys: CPointer<$keyBuf>?, outKeysLen: Int, outVals: CPointer<$valBuf>?, outValsLen: Int): Int {")
        sb.appendLine("    val _ref = handle.toCPointer<COpaque>()!!.asStableRef<Any>()")
        sb.appendLine("    val _map = _ref.get() as Map<*, *>")
        sb.appendLine("    val _keys = _map.keys.toList()")
        sb.appendLine("    val _vals = _map.values.toList()")
        val kReq = if (keyKey == "String") "_keys.sumOf { (it as String).encodeToByteArray().size + 1 }" else "_keys.size"
        val vReq = if (valKey == "String") "_vals.sumOf { (it as String).encodeToByteArray().size + 1 }" else "_vals.size"
        sb.appendLine("    val _kReq = $kReq")
        sb.appendLine("    val _vReq = $vReq")
        // One negative value covers both buffers: the larger of the two requirements. Strings
        // count bytes and other kinds count elements, so the caller should resize both buffers to
        // at least that figure.
        sb.appendLine("    if (_kReq > outKeysLen || _vReq > outValsLen) return -maxOf(_kReq, _vReq)")
        // These names must be `_encK`/`_encV`, because appendReaderFill for the "K" and "V" tags
        // reads `_enc$tag`. They are built only after the size check has passed.
        if (keyKey == "String") sb.appendLine("    val _encK = _keys.map { (it as String).encodeToByteArray() }")
        if (valKey == "String") sb.appendLine("    val _encV = _vals.map { (it as String).encodeToByteArray() }")
        appendReaderFill(sb, keyKey, "_keys", "outKeys", "K")
        appendReaderFill(sb, valKey, "_vals", "outVals", "V")
        sb.appendLine("    _ref.dispose()")
        sb.appendLine("    return _map.size")
        sb.appendLine("}")
        sb.appendLine()
    }

    private fun appendSuspendHelpers(sb: StringBuilder, prefix: String, hasSuspendFlow: Boolean) {
        sb.appendLine("@CName(\"${prefix}_kne_cancelJob\")")
        sb.appendLine("fun `${prefix}_kne_cancelJob`(jobHandle: Long) {")
        // A zero handle is a no-op.
        sb.appendLine("    if (jobHandle == 0L) return")
        if (hasSuspendFlow) {
            // With flows enabled, a handle may point to a plain Job or to a KneFlowJob. Any other
            // target is ignored.
            sb.appendLine("    when (val target = jobHandle.toCPointer<COpaque>()!!.asStableRef<Any>().get()) {")
            sb.appendLine("        is Job -> target.cancel()")
            sb.appendLine("        is KneFlowJob -> target.job.cancel()")
            sb.appendLine("    }")
        } else {
            sb.appendLine("    jobHandle.toCPointer<COpaque>()!!.asStableRef<Job>().get().cancel()")
        }
        sb.appendLine("}")
        sb.appendLine()
        if (hasSuspendFlow) {
            sb.appendLine("@CName(\"${prefix}_kne_flowCredit\")")
            sb.appendLine("fun `${prefix}_kne_flowCredit`(jobHandle: Long) {")
            sb.appendLine("    if (jobHandle == 0L) return")
            // trySend does not suspend, so a credit can be granted from a non-coroutine caller
            // thread.
            sb.appendLine("    jobHandle.toCPointer<COpaque>()!!.asStableRef<KneFlowJob>().get().credits.trySend(Unit)")
            sb.appendLine("}")
            sb.appendLine()
        }
    }

    private fun appendSuspendMethod(sb: StringBuilder, fn: KneFunction, cls: KneClass, prefix: String) {
        val cn = "${prefix}_${cls.simpleName}_${fn.name}"
        val paramList = buildExpandedParamList(fn.params)
        val allParams = buildString {
            append("handle: Long")
            if (paramList.isNotEmpty()) {
                append(", ")
                append(paramList)
            }
            append(", _contPtr: Long, _excPtr: Long, _callId: Long, _cancelOut: CPointer<LongVar>?")
        }

        sb.appendLine("@CName(\"$cn\")")
        sb.appendLine("fun `$cn`($allParams) {")
        // The receiver is resolved on the calling thread, before the coroutine is launched.
        sb.appendLine("    val obj = handle.toCPointer<COpaque>()!!.asStableRef<${cls.fqName}>().get()")
        appendObjectParamConversions(sb, fn)

        val callArgs = fn.params.joinToString(", ") { p ->
            when {
                // These local names must match the ones emitted by appendObjectParamConversions.
                p.type is KneType.FUNCTION -> "_wrapper_${p.name}"
                p.type is KneType.LIST -> when (p.type.elementType) {
                    is KneType.OBJECT -> "_handles_${p.name}.map { obj -> _wrapTypedObj(obj) }"
                    is KneType.DATA_CLASS -> "_toList_${p.name}"
                    else -> "_toList_${p.name}"
                }
                p.type is KneType.SET -> when (p.type.elementType) {
                    is KneType.OBJECT -> "_handles_${p.name}.map { obj -> _wrapTypedObj(obj) }.toSet()"
                    is KneType.DATA_CLASS -> "_toSet_${p.name}"
                    else -> "_toSet_${p.name}"
                }
                p.type is KneType.MAP -> "_toMap_${p.name}"
                else -> p.name
            }
        }

        val jobVar = "_job"
        sb.appendLine("    val $jobVar = Job()")
        // The job handle is published before launch, so the caller can cancel through
        // kne_cancelJob as soon as this function returns. This StableRef is not disposed here.
        sb.appendLine("    _cancelOut?.pointed?.value = StableRef.create($jobVar).asCPointer().toLong()")
        // ATOMIC: the coroutine cannot be cancelled before it starts running.
        sb.appendLine("    CoroutineScope($jobVar + Dispatchers.Default).launch(start = CoroutineStart.ATOMIC) {")
        sb.appendLine("        try {")
        if (fn.returnType == KneType.UNIT) {
            sb.appendLine("            obj.${fn.name}($callArgs)")
            // The continuation is called with (callId, hasValue, value). A Unit result reports
            // hasValue 1 with value 0.
            sb.appendLine("            val _contRaw = _contPtr.toCPointer<CFunction<(Long, Int, Long) -> Unit>>()!!")
            sb.appendLine("            val _contFn = { hasValue: Int, value: Long -> _contRaw.invoke(_callId, hasValue, value) }")
            sb.appendLine("            _contFn.invoke(1, 0L)")
        } else {
            sb.appendLine("            val _result = obj.${fn.name}($callArgs)")
            sb.appendLine("            val _contRaw = _contPtr.toCPointer<CFunction<(Long, Int, Long) -> Unit>>()!!")
            sb.appendLine("            val _contFn = { hasValue: Int, value: Long -> _contRaw.invoke(_callId, hasValue, value) }")
            appendSuspendResultEncode(sb, "_result", fn.returnType)
        }
        // Cancellation is reported through the exception callback with a zero message pointer.
        sb.appendLine("        } catch (_e: CancellationException) {")
        sb.appendLine("            val _excFn = { msg: Long -> _excPtr.toCPointer<CFunction<(Long, Long) -> Unit>>()!!.invoke(_callId, msg) }")
        sb.appendLine("            _excFn.invoke(0L)")
        sb.appendLine("        } catch (_e: Throwable) {")
        sb.appendLine("            val _excFn = { msg: Long -> _excPtr.toCPointer<CFunction<(Long, Long) -> Unit>>()!!.invoke(_callId, msg) }")
        // The message falls back to the class simple name, then to a fixed text. It is passed as a
        // StableRef address that is not disposed here.
        sb.appendLine("            val _msgRef = StableRef.create(_e.message ?: _e::class.simpleName ?: \"Unknown error\")")
        sb.appendLine("            _excFn.invoke(_msgRef.asCPointer().toLong())")
        sb.appendLine("        }")
        sb.appendLine("    }")
        sb.appendLine("}")
        sb.appendLine()
    }

    private fun appendSuspendResultEncode(sb: StringBuilder, resultExpr: String, fnType: KneType) {
        when (fnType) {
            KneType.INT -> sb.appendLine("            _contFn.invoke(1, $resultExpr.toLong())")
            KneType.LONG -> sb.appendLine("            _contFn.invoke(1, $resultExpr)")
            KneType.SHORT -> sb.appendLine("            _contFn.invoke(1, $resultExpr.toLong())")
            KneType.BYTE -> sb.appendLine("            _contFn.invoke(1, $resultExpr.toLong())")
            // The float bits are widened without sign extension. For example, 1.0f is passed as
            // 0x3F800000.
            KneType.FLOAT -> sb.appendLine("            _contFn.invoke(1, $resultExpr.toRawBits().toLong())")
            KneType.DOUBLE -> sb.appendLine("            _contFn.invoke(1, $resultExpr.toRawBits())")
            KneType.BOOLEAN -> sb.appendLine("            _contFn.invoke(1, if ($resultExpr) 1L else 0L)")
            KneType.STRING -> {
                sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            KneType.BYTE_ARRAY -> {
                sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            is KneType.OBJECT -> {
                sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            is KneType.ENUM -> sb.appendLine("            _contFn.invoke(1, $resultExpr.ordinal.toLong())")
            is KneType.DATA_CLASS -> {
                sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            is KneType.LIST -> {
                sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            is KneType.SET -> {
                val isDC = fnType.elementType is KneType.DATA_CLASS
                if (isDC) {
                    // The result is copied to a List because no set reader is emitted for
                    // data-class elements.
                    sb.appendLine("            val _ref = StableRef.create(($resultExpr).toList())")
                } else {
                    sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                }
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            is KneType.MAP -> {
                sb.appendLine("            val _ref = StableRef.create($resultExpr)")
                sb.appendLine("            _contFn.invoke(1, _ref.asCPointer().toLong())")
            }
            is KneType.NULLABLE -> {
                // Null is signalled by hasValue 0. A non-null value is encoded as its inner type.
                sb.appendLine("            if ($resultExpr == null) { _contFn.invoke(0, 0L) } else {")
                appendSuspendResultEncode(sb, "${resultExpr}!!", fnType.inner)
                sb.appendLine("            }")
            }
            else -> sb.appendLine("            _contFn.invoke(1, $resultExpr.toLong())")
        }
    }

}
