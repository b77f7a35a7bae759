package dev.obriria.nna.plugin.ir

import java.io.Serializable

/**
 * The type of a parameter, return value, property or field of the exported Kotlin API, and how it
 * crosses the native bridge.
 */
sealed class KneType : Serializable {
    data object INT : KneType()
    data object LONG : KneType()
    data object DOUBLE : KneType()
    data object FLOAT : KneType()
    data object BOOLEAN : KneType()
    data object BYTE : KneType()
    data object SHORT : KneType()
    data object STRING : KneType()
    data object UNIT : KneType()
    data object BYTE_ARRAY : KneType()
    data class OBJECT(val fqName: String, val simpleName: String) : KneType()
    data class INTERFACE(val fqName: String, val simpleName: String) : KneType()
    data class ENUM(val fqName: String) : KneType()
    data class NULLABLE(val inner: KneType) : KneType()
    data class FUNCTION(val paramTypes: List<KneType>, val returnType: KneType) : KneType()
    data class DATA_CLASS(val fqName: String, val simpleName: String, val fields: List<KneParam>) : KneType()
    data class LIST(val elementType: KneType) : KneType()
    data class SET(val elementType: KneType) : KneType()
    data class MAP(val keyType: KneType, val valueType: KneType) : KneType()
    data class FLOW(val elementType: KneType) : KneType()

    /**
     * The Kotlin/Native type of a bridge parameter or return: a Boolean crosses as Int 1/0, an enum
     * as its ordinal, an object, function pointer or collection handle as Long, a String as a C
     * string. A nullable number widens so a sentinel can stand for null (Long.MIN_VALUE,
     * Int.MIN_VALUE, -1, or 0L for an object).
     */
    val nativeBridgeType: String
        get() = when (this) {
            INT, BOOLEAN, is ENUM -> "Int"
            DOUBLE -> "Double"
            FLOAT -> "Float"
            BYTE -> "Byte"
            SHORT -> "Short"
            UNIT -> "Unit"
            STRING, BYTE_ARRAY -> "CPointer<ByteVar>?"
            is NULLABLE -> when (inner) {
                SHORT, BYTE, BOOLEAN, is ENUM -> "Int"
                STRING, BYTE_ARRAY -> "CPointer<ByteVar>?"
                else -> "Long"
            }
            else -> "Long"
        }

    /** The type as Kotlin source names it. */
    val jvmTypeName: String
        get() = when (this) {
            INT -> "Int"
            LONG -> "Long"
            DOUBLE -> "Double"
            FLOAT -> "Float"
            BOOLEAN -> "Boolean"
            BYTE -> "Byte"
            SHORT -> "Short"
            STRING -> "String"
            UNIT -> "Unit"
            BYTE_ARRAY -> "ByteArray"
            is OBJECT -> fqName
            is INTERFACE -> fqName
            is ENUM -> fqName
            is NULLABLE -> if (inner is FUNCTION) "(${inner.jvmTypeName})?" else "${inner.jvmTypeName}?"
            is FUNCTION -> "(${paramTypes.joinToString(", ") { it.jvmTypeName }}) -> ${returnType.jvmTypeName}"
            is DATA_CLASS -> fqName
            is LIST -> "List<${elementType.jvmTypeName}>"
            is SET -> "Set<${elementType.jvmTypeName}>"
            is MAP -> "Map<${keyType.jvmTypeName}, ${valueType.jvmTypeName}>"
            is FLOW -> "kotlinx.coroutines.flow.Flow<${elementType.jvmTypeName}>"
        }

    /** The variable type that a flat out-pointer of this type points to. */
    val nativePointerType: String
        get() = collectionElementVarType(this)

    companion object {
        /** The pointer type of a buffer that holds elements of [elementType]. */
        fun collectionPointerType(elementType: KneType): String =
            "CPointer<${collectionElementVarType(elementType)}>?"

        /** The variable type of one buffer slot: handles and references take a LongVar. */
        fun collectionElementVarType(elementType: KneType): String = when (elementType) {
            INT, BOOLEAN, is ENUM -> "IntVar"
            DOUBLE -> "DoubleVar"
            FLOAT -> "FloatVar"
            BYTE, STRING -> "ByteVar"
            SHORT -> "ShortVar"
            else -> "LongVar"
        }
    }
}
