/*
 * Checks, through AndroidHost's mocked Android build, how the plugin wires
 * generate<Variant>Strings into a variant and which R classes it reads. Each test builds a host in
 * the temporary dir and applies the plugin, which also runs the afterEvaluate actions. Some tests
 * then write an R.jar with writeRJar after applyPlugin and before running the task's actions, so
 * the jar only has to exist when the actions run.
 */
package uk.co.valnonix.stringgenerator

import org.gradle.api.UnknownTaskException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.verify
import java.io.File

class StringGeneratorPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * The expected output root for the release variant: registerJavaGeneratingTask must receive
     * this dir, and AppStrings.kt is written below it in the manifest package's folders.
     */
    private val outputDir get() = File(dir, "build/generated/source/stringrepository/release")

    @Test
    fun `adds a generate task per variant that runs after resources and before Kotlin`() {
        val host = AndroidHost(dir, variantName = "release")
        host.applyPlugin()

        val task = host.project.tasks.getByName("generateReleaseStrings")
        // The generate task depends on exactly one task, the variant's process resources task.
        assertEquals(setOf(host.project.tasks.getByName("processReleaseResources")), task.taskDependencies.getDependencies(task))
        verify(host.variant).registerJavaGeneratingTask(task, outputDir)
        // Kotlin compile must depend on the generate task so the generated source exists before it
        // is compiled.
        assertTrue(task in host.kotlinCompile.taskDependencies.getDependencies(host.kotlinCompile))

        writeRJar(host.rJar, mapOf("com/example/strings/R\$string" to listOf("app_name")))
        val appStrings = File(outputDir, "com/example/strings/AppStrings.kt")
        assertEquals(appStrings, host.generateStrings())
        // The generated file becomes the only source of the Kotlin compile task.
        assertEquals(setOf(appStrings), host.kotlinCompile.source.files)
    }

    @Test
    fun `throws without a process resources task and skips a missing Kotlin compile task`() {
        // Without processDebugResources the plugin fails while being applied, and the
        // UnknownTaskException may be wrapped, so the whole cause chain is searched.
        val error = assertThrows<Exception> { AndroidHost(dir, withProcessResources = false).applyPlugin() }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is UnknownTaskException })

        // A separate project dir keeps this project apart from the one that failed.
        val host = AndroidHost(File(dir, "app"), withKotlinCompile = false)
        host.applyPlugin()
        assertTrue(host.project.tasks.findByName("generateDebugStrings") != null)
    }

    @Test
    fun `reads only the string and plurals R classes of the manifest's package`() {
        // The applicationId differs from the manifest package, yet the generated file still takes
        // the manifest package.
        val host = AndroidHost(dir, applicationId = "com.example.strings.debug")
        host.applyPlugin()
        writeRJar(host.rJar, mapOf(
            "com/example/strings/R\$string" to listOf("app_name"),
            "com/example/strings/R\$plurals" to listOf("item_count"),
            "com/example/strings/R\$layout" to listOf("main"),
            "com/example/strings/lib/R\$string" to listOf("app_name", "lib_name"),
            "com/other/R\$string" to listOf("other_name")
        ))

        val source = host.generateStrings().readText()
        assertTrue(source.startsWith("package com.example.strings\n"))
        assertEquals(1, Regex("getAppName").findAll(source).count())
        assertTrue("context.getString(R.string.app_name, *args)" in source)
        assertTrue("getQuantityString(R.plurals.item_count, quantity, *args)" in source)
        // Names from R$layout, the lib subpackage and com/other must not appear, and a plurals
        // name must not get a string getter.
        assertFalse("main" in source || "other" in source || "lib" in source || "R.string.item_count" in source)
    }
}
