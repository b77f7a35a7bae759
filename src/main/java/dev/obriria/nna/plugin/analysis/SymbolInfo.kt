/*
 * Groups several nullable symbol facts and one flag into one record that Java serialization can
 * write.
 */
package dev.obriria.nna.plugin.analysis

import dev.obriria.nna.plugin.ir.KneParam
import java.io.Serializable

/**
 * Serializing fails unless every KneParam held in dataClass is itself Serializable.
 */
data class SymbolInfo(
    val enumFq: String?,
    val dataClass: Pair<String, List<KneParam>>?,
    val interfaceFq: String?,
    val classFq: String?,
    val isCommonDataClass: Boolean,
) : Serializable
