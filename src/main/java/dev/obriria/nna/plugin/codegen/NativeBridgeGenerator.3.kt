package dev.obriria.nna.plugin.codegen

import dev.obriria.nna.plugin.ir.KneClass
import dev.obriria.nna.plugin.ir.KneFunction
import dev.obriria.nna.plugin.ir.KneParam
import dev.obriria.nna.plugin.ir.KneProperty
import dev.obriria.nna.plugin.ir.KneType

class NativeBridgeGenerator {

    private fun appendErrorFunctions(sb: StringBuilder, prefix: String) {
        sb.appendLine("@CName(\"${prefix}_kne_hasError\")")
        sb.appendLine("fun `${prefix}_kne_hasError`(): Int = if (_kneLastError.value != null) 1 else 0")
        sb.appendLine()

        sb.appendLine("@CName(\"${prefix}_kne_getLastError\")")
        sb.appendLine("fun `${prefix}_kne_getLastError`(outBuf: CPointer<ByteVar>?, outLen: Int): Int {")
        // Reading the error also clears it, so a second call returns -1 even if the first call's
        // buffer was too small.
        sb.appendLine("    val err = _kneLastError.value ?: return -1")
        sb.appendLine("    _kneLastError.value = null")
        sb.appendLine("    val bytes = err.encodeToByteArray()")
        // At most outLen - 1 bytes are copied so the NUL terminator below still fits. The full
        // UTF-8 length is returned so a caller can detect truncation: a 10-byte message with
        // outLen 4 writes 3 bytes plus NUL and returns 10.
        sb.appendLine("    val writeLen = minOf(bytes.size, outLen - 1)")
        sb.appendLine("    bytes.forEachIndexed { i, b -> if (i < writeLen) outBuf?.set(i, b) }")
        sb.appendLine("    outBuf?.set(writeLen, 0)")
        sb.appendLine("    return bytes.size")
        sb.appendLine("}")
        sb.appendLine()

        // Callback error recording
        sb.appendLine("@CName(\"${prefix}_kne_setCallbackError\")")
        sb.appendLine("fun `${prefix}_kne_setCallbackError`(id: Long) { _kneCallbackError.value = id }")
        sb.appendLine()

        // Dispose a StableRef by opaque handle
        sb.appendLine("@CName(\"${prefix}_kne_disposeRef\")")
        sb.appendLine("fun `${prefix}_kne_disposeRef`(handle: Long) {")
        // A zero handle is a no-op. Any exception thrown while disposing is swallowed, so this
        // never throws across the boundary.
        sb.appendLine("    if (handle == 0L) return")
        sb.appendLine("    try { handle.toCPointer<COpaque>()?.asStableRef<Any>()?.dispose() } catch (_: Throwable) {}")
        sb.appendLine("}")
        sb.appendLine()

        // Read a String from a StableRef
        sb.appendLine("@CName(\"${prefix}_kne_readStringRef\")")
        sb.appendLine("fun `${prefix}_kne_readStringRef`(handle: Long, outBuf: CPointer<ByteVar>?, outLen: Int): Int {")
        // A zero handle fails the !! check and throws, so callers must pass a live handle.
        sb.appendLine("    val str = handle.toCPointer<COpaque>()!!.asStableRef<String>().get()")
        sb.appendLine("    val bytes = str.encodeToByteArray()")
        sb.appendLine("    val writeLen = minOf(bytes.size, outLen - 1)")
        sb.appendLine("    bytes.forEachIndexed { i, b -> if (i < writeLen) outBuf?.set(i, b) }")
        sb.appendLine("    outBuf?.set(writeLen, 0)")
        sb.appendLine("    return bytes.size")
        sb.appendLine("}")
        sb.appendLine()

        // Read ByteArray contents from a StableRef
        // Also handles String handles (encoded as UTF-8 bytes)
        sb.appendLine("@CName(\"${prefix}_kne_readByteArrayRef\")")
        sb.appendLine("fun `${prefix}_kne_readByteArrayRef`(handle: Long, outBuf: CPointer<ByteVar>?, outLen: Int): Int {")
        sb.appendLine("    val bytes = when (val value = handle.toCPointer<COpaque>()!!.asStableRef<Any>().get()) {")
        sb.appendLine("        is String -> value.encodeToByteArray()")
        sb.appendLine("        else -> value as ByteArray")
        sb.appendLine("    }")
        // Unlike the string readers, this writes no NUL terminator and may fill all outLen bytes,
        // since the content is raw bytes. The full size is still returned.
        sb.appendLine("    val writeLen = minOf(bytes.size, outLen)")
        sb.appendLine("    bytes.forEachIndexed { i, b -> if (i < writeLen) outBuf?.set(i, b) }")
        sb.appendLine("    return bytes.size")
        sb.appendLine("}")
        sb.appendLine()

        // Take the pending overflow value and hand it out as a new StableRef handle
        sb.appendLine("@CName(\"${prefix}_kne_takeOverflow\")")
        sb.appendLine("fun `${prefix}_kne_takeOverflow`(): Long {")
        // Returns 0L when nothing is pending. Otherwise the caller owns the new StableRef and must
        // release it through disposeRef.
        sb.appendLine("    val value = _kneOverflow.value ?: return 0L")
        sb.appendLine("    _kneOverflow.value = null")
        sb.appendLine("    return StableRef.create(value).asCPointer().toLong()")
        sb.appendLine("}")
        sb.appendLine()
    }

    private fun appendTryCatchStart(sb: StringBuilder) {
        // The error is cleared on entry so hasError reflects only the call that just ran.
        sb.appendLine("    _kneLastError.value = null")
        sb.appendLine("    try {")
    }

    private fun appendTryCatchEnd(sb: StringBuilder, returnType: KneType) {
        sb.appendLine("    } catch (e: Throwable) {")
        sb.appendLine("        _kneLastError.value = e.message ?: e::class.simpleName ?: \"Unknown error\"")
        // Unit functions simply fall through after recording the error. Every other function must
        // return a placeholder value.
        if (returnType != KneType.UNIT) {
            sb.appendLine("        return ${defaultErrorValue(returnType)}")
        }
        sb.appendLine("    }")
    }

    /**
     * Nullable primitives use a sentinel outside the normal value range (-1, Long.MIN_VALUE,
     * Int.MIN_VALUE) instead of 0, so 0 stays a valid non-null result.
     */
    private fun defaultErrorValue(type: KneType): String = when (type) {
        KneType.INT -> "0"
        KneType.LONG -> "0L"
        KneType.DOUBLE -> "0.0"
        KneType.FLOAT -> "0.0f"
        KneType.BOOLEAN -> "0"
        KneType.BYTE -> "0"
        KneType.SHORT -> "0"
        KneType.STRING -> "0"
        KneType.UNIT -> ""
        is KneType.OBJECT -> "0L"
        is KneType.INTERFACE -> "0L"
        is KneType.ENUM -> "0"
        is KneType.NULLABLE -> when (val inner = type.inner) {
            KneType.STRING -> "-1"
            KneType.BOOLEAN, is KneType.ENUM -> "-1"
            KneType.INT, KneType.LONG, KneType.FLOAT, KneType.DOUBLE -> "Long.MIN_VALUE"
            KneType.SHORT, KneType.BYTE -> "Int.MIN_VALUE"
            is KneType.OBJECT, is KneType.INTERFACE -> "0L"
            else -> "0"
        }
        KneType.BYTE_ARRAY -> "0"
        is KneType.FUNCTION -> "0"
        is KneType.DATA_CLASS -> ""
        is KneType.LIST -> "0"
        is KneType.SET -> "0"
        is KneType.MAP -> "0"
        is KneType.FLOW -> ""
    }

    private fun appendClass(
        sb: StringBuilder,
        cls: KneClass,
        prefix: String,
    ) {
        val simpleName = cls.simpleName
        val fqName = cls.fqName
        // Abstract and sealed classes get no new or dispose entry points; their handles come from
        // other calls.
        val isInstantiable = !cls.isAbstract && !cls.isSealed
        val isRoot = cls.superClass == null

        // Constructors (only for instantiable classes)
        if (isInstantiable) {
            // Full constructor with all params
            val ctorArgs = buildExpandedParamList(cls.constructor.params)
            sb.appendLine("@CName(\"${prefix}_${simpleName}_new\")")
            sb.appendLine("fun `${prefix}_${simpleName}_new`($ctorArgs): Long {")
            appendTryCatchStart(sb)
            // The constructor params are wrapped in a placeholder function so the same
            // object-parameter conversion used for methods can be reused.
            val dummyCtorFn = KneFunction("_ctor", cls.constructor.params, KneType.UNIT)
            appendObjectParamConversions(sb, dummyCtorFn)
            val ctorCall = cls.constructor.params.joinToString(", ") { p -> ctorArgText(this, p) }
            // The returned handle owns a StableRef and must be released through the matching
            // dispose function. On failure 0L is returned instead.
            sb.appendLine("    return StableRef.create($fqName($ctorCall)).asCPointer().toLong()")
            appendTryCatchEnd(sb, KneType.LONG)
            sb.appendLine("}")
            sb.appendLine()

            // Overloaded constructors for default params (from trailing towards 0)
            val defaultCtors = cls.constructor.params.reversed().takeWhile { it.hasDefault }
            for (i in 1..defaultCtors.size) {
                val reqParams = cls.constructor.params.dropLast(i)
                val suffix = reqParams.size
                val oArgs = buildExpandedParamList(reqParams)
                sb.appendLine("@CName(\"${prefix}_${simpleName}_new$suffix\")")
                sb.appendLine("fun `${prefix}_${simpleName}_new$suffix`($oArgs): Long {")
                appendTryCatchStart(sb)
                val dummyFn = KneFunction("_ctor", reqParams, KneType.UNIT)
                appendObjectParamConversions(sb, dummyFn)
                val oCall = reqParams.joinToString(", ") { p -> optionalCtorArgText(this, p) }
                sb.appendLine("    return StableRef.create($fqName($oCall)).asCPointer().toLong()")
                appendTryCatchEnd(sb, KneType.LONG)
                sb.appendLine("}")
                sb.appendLine()
            }
        }

        // Dispose (only for instantiable classes)
        if (isInstantiable) {
            sb.appendLine("@CName(\"${prefix}_${simpleName}_dispose\")")
            sb.appendLine("fun `${prefix}_${simpleName}_dispose`(handle: Long) {")
            sb.appendLine("    if (handle == 0L) return")
            sb.appendLine("    try {")
            sb.appendLine("        handle.toCPointer<COpaque>()?.asStableRef<$fqName>()?.dispose()")
            sb.appendLine("    } catch (_: Throwable) {}")
            sb.appendLine("}")
            sb.appendLine()
        }

        // Methods
        for (method in cls.methods) {
            // Suspend is checked first, so a suspend function returning a Flow is generated as a
            // suspend method.
            if (method.isSuspend) {
                appendSuspendMethod(sb, method, cls, prefix)
            } else if (method.returnType is KneType.FLOW) {
                appendFlowMethod(sb, method, cls, prefix)
            } else {
                appendMethod(sb, method, cls, prefix)
            }
        }

        // Properties
        for (prop in cls.properties) {
            appendProperty(sb, prop, cls, prefix)
        }

        // Companion methods
        for (method in cls.companionMethods) {
            appendCompanionMethod(sb, method, cls, prefix)
        }

        // Companion properties
        for (prop in cls.companionProperties) {
            appendCompanionProperty(sb, prop, cls, prefix)
        }

    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** Check if a return type is or wraps a data class (nullable data class return). */
    private fun isDataClassReturn(type: KneType): Boolean =
        type is KneType.DATA_CLASS || (type is KneType.NULLABLE && type.inner is KneType.DATA_CLASS)

    /** Check if a return type is or wraps a collection of data classes. */
    private fun isDcCollectionReturn(type: KneType): Boolean {
        // Only List and Set elements are inspected, so maps of data classes return false.
        val inner = unwrapCollection(type)
        val elem = when (inner) {
            is KneType.LIST -> inner.elementType
            is KneType.SET -> inner.elementType
            else -> null
        }
        return elem is KneType.DATA_CLASS
    }

    /** Extract the DATA_CLASS from a potentially nullable type. */
    private fun extractDataClass(type: KneType): KneType.DATA_CLASS? = when (type) {
        is KneType.DATA_CLASS -> type
        is KneType.NULLABLE -> type.inner as? KneType.DATA_CLASS
        else -> null
    }

}
