package uk.co.valnonix.stringgenerator

/**
 * The resource names that [StringsCodeGenerator] writes getters for.
 */
data class StringCodeGeneratorConfig(
    val stringResourceNames: List<String>,
    val pluralsResourceNames: List<String>
)
