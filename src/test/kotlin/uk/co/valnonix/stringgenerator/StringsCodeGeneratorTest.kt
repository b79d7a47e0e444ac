/*
 * Runs StringsCodeGenerator directly on a config and checks the getter signatures in the
 * AppStrings.kt it writes under the package's folders.
 */
package uk.co.valnonix.stringgenerator

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StringsCodeGeneratorTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `writes a getter per resource named by the snake_case to camelCase rule`() {
        // "_title_" becomes getTitle, while "item_2" becomes getItem_2, keeping the underscore
        // that comes before a digit.
        val config = StringCodeGeneratorConfig(listOf("welcome_message", "_title_", "item_2"), listOf("song_count"))
        StringsCodeGenerator().buildStringsRepository(config, "com.example.app", dir.path)

        val getters = File(dir, "com/example/app/AppStrings.kt").readLines().map { it.trim() }
            .filter { it.startsWith("public fun") }.map { it.substringBefore(": String") }
        // String getters take only varargs, plurals getters take a quantity first, and plurals
        // getters come after the string ones.
        assertEquals(listOf(
            "public fun getWelcomeMessage(vararg args: Any)",
            "public fun getTitle(vararg args: Any)",
            "public fun getItem_2(vararg args: Any)",
            "public fun getSongCount(quantity: Int, vararg args: Any)"
        ), getters)
    }
}
