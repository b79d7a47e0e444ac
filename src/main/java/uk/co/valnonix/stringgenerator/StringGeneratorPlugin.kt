package uk.co.valnonix.stringgenerator

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceTask
import org.objectweb.asm.ClassReader
import java.io.File
import java.util.zip.ZipFile

/**
 * Gradle plugin that generates a string repository Kotlin source for each application variant from
 * the string and plurals resource names.
 */
class StringGeneratorPlugin : Plugin<Project> {

    private val codeGenerator: StringsCodeGenerator by lazy { StringsCodeGenerator() }

    override fun apply(project: Project) {
        // Runs after evaluation because the Android extension, its variants and their tasks only
        // exist once the build script has been applied.
        project.afterEvaluate { evaluated ->
            val appExtension = project.extensions.findByType(AppExtension::class.java)
            appExtension?.apply {
                applicationVariants?.all { applicationVariant ->
                    setupTasksForVariant(evaluated, applicationVariant)
                }
            }
        }
    }


    /**
     * Throws if the variant's process resources task is missing. The Kotlin step is skipped if no
     * compile task is found.
     */
    internal fun setupTasksForVariant(project: Project, variant: ApplicationVariant) {

        //Get Android Generated Res Task
        val androidGenerateResTask = project.tasks.getByName("process${variant.inlineName}Resources")

        //Directory to store the generated string repository .kt source
        val outputDir = "${project.buildDir}/generated/source/stringrepository/${variant.name}"

        //New Task to Generate Strings
        val generateStringsTask = project.task("generate${variant.inlineName}Strings") { task ->
            task.doLast { generateStringsForVariant(project, variant, outputDir) }
        }
            .dependsOn(androidGenerateResTask)

        //Register Task to Generate Java Sources
        variant.registerJavaGeneratingTask(generateStringsTask, File(outputDir))

        //Find the compile kotlin task for the variant
        val kotlinCompileTask = project.tasks.findByName("compile${variant.inlineName}Kotlin") as? SourceTask

        //Direct Kotlin to its source dirs
        //We also need to ensure we are run before kotlin compile tasks
        kotlinCompileTask?.apply {
            // The generated source must be written before Kotlin compiles, or the repository class
            // would be missing.
            dependsOn(generateStringsTask)

            val srcSet = project.objects.sourceDirectorySet("stringrepository", "stringrepository")
                .srcDir(outputDir)

            println(srcSet)

            source(srcSet)
        }
    }

    /**
     * Reads resource names from the R classes in the compiled R.jar. That jar is written by the
     * process resources task this task depends on.
     */
    internal fun generateStringsForVariant(project: Project, variant: ApplicationVariant, outputDir: String) {
        project.logger.info("\n\nStringsGenerator: Gathering String Resource Info")

        val jarPath = "${project.buildDir}/intermediates/${R_JAR_PARENT_DIR}/${variant.name}/R.jar"

        //Create empty lists to hold the resource names
        val stringResourceNames = arrayListOf<String>()
        val pluralsResourceNames = arrayListOf<String>()

        // For example, com.example.app becomes com/example/app. Only the R classes of the package
        // that R and BuildConfig are generated in (the manifest's, not the applicationId) are read.
        val packageForR = variant.generateBuildConfig.buildConfigPackageName
        val variantPathInJar = packageForR.replace('.', '/')

        ZipFile(jarPath).use { jar ->
            jar.entries().asSequence()
                .filter { zipEntry -> R_CLASS_DESIRED_NAMES.any { zipEntry.name == variantPathInJar + it } }
                .forEach { zipEntry ->
                    val classInputStream = jar.getInputStream(zipEntry)
                    ClassReader(classInputStream).accept(RClassVisitor { resourceNames ->
                            when {
                                zipEntry.name.contains(R_CLASS_STRING) -> stringResourceNames.addAll(resourceNames)
                                zipEntry.name.contains(R_CLASS_PLURALS) -> pluralsResourceNames.addAll(resourceNames)
                                else -> throw IllegalStateException("Invalid Class ${zipEntry.name} has been read")
                            }
                    }, 0)
                }
        }

        project.logger.info("\n\nStringsGenerator: Gathered String Resource Info")

        project.logger.info("\n\nFound ${stringResourceNames.size} string${if (stringResourceNames.size > 1) "s" else ""} and ${pluralsResourceNames.size} plurals")

        val codeGenConfig = StringCodeGeneratorConfig(stringResourceNames, pluralsResourceNames)

        //Create and write the String Repository
        codeGenerator.buildStringsRepository(codeGenConfig, packageForR, outputDir)
    }

    /**
     * For example, debug becomes Debug, giving processDebugResources.
     */
    private val ApplicationVariant.inlineName: String
        get() = name.capitalize()

    companion object {
        private const val R_JAR_PARENT_DIR = "compile_and_runtime_not_namespaced_r_class_jar"
        private const val R_CLASS_STRING = "/R\$string.class"
        private const val R_CLASS_PLURALS = "/R\$plurals.class"
        private val R_CLASS_DESIRED_NAMES = arrayOf(
            R_CLASS_STRING,
            R_CLASS_PLURALS
        )
    }
}
