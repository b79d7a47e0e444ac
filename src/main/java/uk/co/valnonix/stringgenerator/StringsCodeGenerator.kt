/*
 * Generates a Kotlin source file holding an AppStrings class that wraps an Android Context and
 * exposes one getter per configured string or plurals resource name. buildStringsRepository builds
 * the class with KotlinPoet, passes the builder through addStringGetters and then
 * addPluralsGetters, and writes the result to disk. Both helpers use resourceNameToFunctionName to
 * turn each resource name into a getter name.
 */
package uk.co.valnonix.stringgenerator

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import java.io.File

/**
 * Generates code used for translating resource identifiers (<integers> which reference
 * resources) into [String] representations of those resources.
 *
 * @property snakeCaseRegex private [Regex] used to match snake_case [String]s for conversion to camelCase
 */
class StringsCodeGenerator {
    //regex used to find groups of characters to transform to camel casing
    private val snakeCaseRegex = Regex("_[a-zA-Z]")

    /**
     * Builds the whole file in one chain, so string getters are added before plurals getters in
     * the output class.
     */
    fun buildStringsRepository(
            config: StringCodeGeneratorConfig,
            packageName: String,
            outputLocation: String) {

        // The generated class and its file share CLASS_NAME, so the output file is named
        // AppStrings.kt inside packageName.
        val file = FileSpec.builder(packageName, CLASS_NAME)
                .addType(
                        TypeSpec.classBuilder(CLASS_NAME)
                                .addKdoc("Wrapper class around string resources, allowing their " +
                                        "usage in the presentation layer and unit tests")
                                .primaryConstructor(
                                        FunSpec.constructorBuilder()
                                                .addParameter("context", ClassName(
                                                        "android.content", "Context"))
                                                .build()
                                )
                                .addProperty(
                                        PropertySpec.builder("context", ClassName(
                                                "android.content", "Context"))
                                                .initializer("context")
                                                .addModifiers(KModifier.PRIVATE)
                                                .build()
                                )
                                .addStringGetters(config.stringResourceNames)
                                .addPluralsGetters(config.pluralsResourceNames)
                                .build()
                )
                .build()

        // KotlinPoet treats outputLocation as a source root and writes the file under
        // subdirectories that follow packageName.
        file.writeTo(File(outputLocation))
    }

    private fun resourceNameToFunctionName(resourceName: String): String {
        // Leading and trailing underscores are trimmed first, then each underscore followed by a
        // letter becomes that letter in upper case. For example "_welcome_message_" becomes
        // "welcome_message", then "welcomeMessage", then "getWelcomeMessage".
        return "get" + snakeCaseRegex.replace(resourceName.trim('_')) {
                    // The regex matches only an underscore before a letter, so "item_2" keeps its
                    // underscore and becomes "getItem_2".
                    it.value.replace("_", "").toUpperCase()
                }
                .capitalize()
    }

    /**
     * Returns the same builder so the call can be chained inside buildStringsRepository.
     */
    private fun TypeSpec.Builder.addStringGetters(stringResourceNames: List<String>)
            : TypeSpec.Builder {

        stringResourceNames.forEach {

            //changes snake case to camel casing for the getter name
            val functionName = resourceNameToFunctionName(it)

            addFunction(
                    FunSpec.builder(functionName)
                            .returns(String::class)
                            .addParameter("args", Any::class, KModifier.VARARG)
                            .addStatement("return context.getString(R.string.$it, *args)")
                            .build()
            )
        }

        return this
    }

    /**
     * Each plurals getter takes quantity before the vararg args, which is the order
     * getQuantityString expects.
     */
    private fun TypeSpec.Builder.addPluralsGetters(pluralsResourceNames: List<String>)
            : TypeSpec.Builder {

        pluralsResourceNames.forEach {

            //changes snake case to camel casing for the getter name
            val functionName = resourceNameToFunctionName(it)

            addFunction(
                    FunSpec.builder(functionName)
                            .returns(String::class)
                            .addParameter("quantity", Int::class)
                            .addParameter("args", Any::class, KModifier.VARARG)
                            .addStatement("return context.resources.getQuantityString(R.plurals.$it, quantity, *args)")
                            .build()
            )
        }

        return this
    }

    companion object {
        /**
         * Shared by the file name and the class name.
         */
        private const val CLASS_NAME = "AppStrings"
    }
}
