package uk.co.valnonix.stringgenerator

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.tasks.GenerateBuildConfig
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.SourceTask
import org.gradle.testfixtures.ProjectBuilder
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import java.io.File
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

/**
 * Stands in for the host: Gradle's build of an Android app. Mockito mocks of AppExtension and one
 * ApplicationVariant (with its GenerateBuildConfig, which holds the manifest's package) stand in
 * for the Android Gradle plugin, and plain tasks for the resource processing and Kotlin compile
 * tasks that the Android and Kotlin plugins would create.
 */
class AndroidHost(
    dir: File,
    val variantName: String = "debug",
    manifestPackage: String = "com.example.strings",
    applicationId: String = manifestPackage,
    withProcessResources: Boolean = true,
    withKotlinCompile: Boolean = true
) {
    private val inlineName = variantName.replaceFirstChar { it.uppercase() }
    val project: Project = ProjectBuilder.builder().withProjectDir(dir).build()
    val variant: ApplicationVariant = mock(ApplicationVariant::class.java)

    init {
        `when`(variant.name).thenReturn(variantName)
        `when`(variant.applicationId).thenReturn(applicationId)
        val buildConfig = mock(GenerateBuildConfig::class.java)
        `when`(buildConfig.buildConfigPackageName).thenReturn(manifestPackage)
        `when`(variant.generateBuildConfig).thenReturn(buildConfig)
        val variants = project.objects.domainObjectSet(ApplicationVariant::class.java)
        variants.add(variant)
        val android = mock(AppExtension::class.java)
        `when`(android.applicationVariants).thenReturn(variants)
        project.extensions.add(AppExtension::class.java, "android", android)
        if (withProcessResources) project.tasks.register("process${inlineName}Resources")
        if (withKotlinCompile) project.tasks.register("compile${inlineName}Kotlin", SourceTask::class.java)
    }

    val rJar get() = File(project.buildDir, "intermediates/compile_and_runtime_not_namespaced_r_class_jar/$variantName/R.jar")
    val kotlinCompile get() = project.tasks.getByName("compile${inlineName}Kotlin") as SourceTask

    /** Applies the plugin by its id and runs the afterEvaluate actions, as Gradle does once the build script has run. */
    fun applyPlugin() {
        project.pluginManager.apply("uk.co.valnonix.stringgenerator")
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    }

    /** Runs the actions of generate<Variant>Strings and returns the AppStrings.kt that they wrote. */
    fun generateStrings(): File {
        val task = project.tasks.getByName("generate${inlineName}Strings")
        task.actions.forEach { it.execute(task) }
        return project.buildDir.walk().single { it.name == "AppStrings.kt" }
    }
}

/** Writes an R.jar holding, for each "package/R\$type" class name, one int field per resource name. */
fun writeRJar(jar: File, classes: Map<String, List<String>>) {
    jar.parentFile.mkdirs()
    JarOutputStream(jar.outputStream()).use { out ->
        classes.forEach { (className, fields) ->
            val writer = ClassWriter(0)
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, className, null, "java/lang/Object", null)
            fields.forEach { writer.visitField(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, it, "I", null, 0).visitEnd() }
            writer.visitEnd()
            out.putNextEntry(ZipEntry("$className.class"))
            out.write(writer.toByteArray())
        }
    }
}
