/*
 * Describes, as plain data, the API exported through one native library. A KneModule holds
 * classes, enums, top-level functions and data classes, and each class holds its constructor,
 * methods, properties and companion members, all typed by KneType. Of these types only KneParam
 * implements Serializable.
 */
package dev.obriria.nna.plugin.ir

import java.io.Serializable

/** The part of a Kotlin library that is exported through one native library named [libName]. */
data class KneModule(
    val libName: String,
    val packages: List<String>,
    val classes: List<KneClass>,
    val enums: List<KneEnum>,
    val functions: List<KneFunction>,
    val dataClasses: List<KneDataClass>,
)

data class KneClass(
    val fqName: String,
    val simpleName: String,
    val constructor: KneConstructor,
    val methods: List<KneFunction> = emptyList(),
    val properties: List<KneProperty> = emptyList(),
    val companionMethods: List<KneFunction> = emptyList(),
    val companionProperties: List<KneProperty> = emptyList(),
    val isAbstract: Boolean = false,
    val isSealed: Boolean = false,
    val isCommon: Boolean = false,
    val superClass: String? = null,
    /** Fully qualified names of the subclasses of a sealed class, in ordinal order. */
    val sealedSubclasses: List<String> = emptyList(),
)

data class KneConstructor(val params: List<KneParam>)

/**
 * An extension function sets isExtension and names the type it extends in receiverType.
 */
data class KneFunction(
    val name: String,
    val params: List<KneParam>,
    val returnType: KneType,
    val isSuspend: Boolean = false,
    val isExtension: Boolean = false,
    val receiverType: KneType? = null,
)

/**
 * It must be Serializable because KneType.DATA_CLASS holds a list of KneParam, and Java
 * serialization of such a type fails unless every object it reaches is serializable.
 */
data class KneParam(val name: String, val type: KneType, val hasDefault: Boolean = false) : Serializable

data class KneProperty(val name: String, val type: KneType, val mutable: Boolean)

data class KneEnum(val fqName: String, val simpleName: String)

data class KneDataClass(val fqName: String, val simpleName: String, val fields: List<KneParam>)
