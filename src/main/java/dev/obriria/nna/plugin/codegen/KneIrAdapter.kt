package dev.obriria.nna.plugin.codegen

/** Handed to [NativeBridgeGenerator] by the plugin; the generator reads nothing from it. */
internal class KneIrAdapter
